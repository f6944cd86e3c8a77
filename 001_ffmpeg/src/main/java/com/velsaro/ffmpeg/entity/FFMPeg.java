package com.velsaro.ffmpeg.entity;

import lombok.Data;

/**
 * 视频文件信息
 */
@Data
public class FFMPeg{
    /**
     * 文件路径
     */
    private String filePath;
    /**
     * 音频
     */
    private FFMPegAudio audio;
    /**
     * 视频
     */
    private FFMPegVideo video;
    /**
     * 时长 如 00:01:05.32
     */
    private String time;
    /**
     * 转换失败时ffmpeg的输出
     */
    private String msg;
}
