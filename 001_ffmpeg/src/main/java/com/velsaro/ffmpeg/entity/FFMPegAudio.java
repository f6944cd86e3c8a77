package com.velsaro.ffmpeg.entity;

import lombok.Data;

/**
 * 音频
 */
@Data
public class FFMPegAudio{
    /**
     * 音频格式
     */
    private String type;
    /**
     * 赫兹
     */
    private String hz;
}
