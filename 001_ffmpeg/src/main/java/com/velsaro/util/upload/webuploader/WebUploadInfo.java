package com.velsaro.util.upload.webuploader;

import lombok.Data;

/**
 * 上传文件信息
 */
@Data
public class WebUploadInfo{
    /**
     * 文件名
     */
    private String name;
    /**
     * 上传的视频文件路径
     */
    private String storageFileFolder;
    /**
     * 转码后的mp4文件路径
     */
    private String m3u8FileFolder;
    /**
     * 要生成的m3u8文件路径
     */
    private String m3u8File;
    /**
     * m3u8所在文件夹名，用于播放地址
     */
    private String guidFolder;
    /**
     * 封面
     */
    private String cover;
    /**
     * 播放地址
     */
    private String transcodingPath;
    /**
     * 错误信息
     */
    private String error;
}
