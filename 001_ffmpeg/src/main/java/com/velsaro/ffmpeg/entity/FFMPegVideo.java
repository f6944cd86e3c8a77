package com.velsaro.ffmpeg.entity;

import lombok.Data;

/**
 * 视频
 */
@Data
public class FFMPegVideo{
    /**
     * 视频格式
     */
    private String type;
    /**
     * 分辨率 如 320x240
     */
    private String power;
}
