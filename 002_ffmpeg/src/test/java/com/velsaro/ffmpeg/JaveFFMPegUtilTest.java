/*
 * Tests the command runner and main of this module's FFMPegUtil using the ffmpeg executable JAVE
 * provides. video builds its clips through command itself, so both tests depend on command running
 * ffmpeg to completion and handing back its report.
 */
package com.velsaro.ffmpeg;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ws.schild.jave.DefaultFFMPEGLocator;

import java.io.File;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 002 自己的任务，用 JAVE 解压的 ffmpeg；其余任务见 001 的 FFMPegUtilTest
 */
class JaveFFMPegUtilTest {

    /**
     * Resolved once for the class and shared by every call.
     */
    private static final String FFMPEG = new DefaultFFMPEGLocator().getFFMPEGExecutablePath();

    /** 生成 MPEG-4 视频和 AAC 音频 */
    private static String video(String path, int seconds) {
        // duration= inside each lavfi source bounds the clip in place of -t.
        return FFMPegUtil.command(Arrays.asList(FFMPEG, "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "mpeg4", "-c:a", "aac", "-y", path));
    }

    @Test
    void commandReturnsWhatFfmpegWroteToItsErrorStreamOrWhyItDidNotStart(@TempDir File dir) {
        File out = new File(dir, "a.mp4");
        String report = video(out.getPath(), 1);
        // Output #0, mp4 is printed when ffmpeg opens the output, so its presence shows the report
        // was captured.
        assertTrue(report.contains("Output #0, mp4"), report);
        assertTrue(out.length() > 0);
        // Cannot run program is the JDK's start-failure text; command returns it instead of
        // throwing.
        assertTrue(FFMPegUtil.command(Arrays.asList(new File(dir, "none").getPath())).contains("Cannot run program"));
    }

    @Test
    void mainEncodesTheDemoVideoToH264AndTakesAFrame() throws Exception {
        // Surefire 在 target/ 下运行：D://IMG_7961.MP4 即 target/D:/IMG_7961.MP4；ffmpeg 会把 "D:" 当作协议，故传绝对路径
        new File("D:").mkdirs();
        // Old outputs are removed first so the checks below see only what main wrote.
        new File("D:/target.MP4").delete();
        new File("D:/target.jpg").delete();
        video(new File("D:/IMG_7961.MP4").getAbsolutePath(), 5);

        FFMPegUtil.main(new String[0]);

        // Probing with -i alone prints stream info, so the report reveals the codec of main's
        // output.
        assertTrue(FFMPegUtil.command(Arrays.asList(FFMPEG, "-i", new File("D:/target.MP4").getAbsolutePath())).contains("Video: h264"));
        assertTrue(new File("D:/target.jpg").length() > 0);
    }
}
