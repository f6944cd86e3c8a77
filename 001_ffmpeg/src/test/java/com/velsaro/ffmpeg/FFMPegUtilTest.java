/*
 * Exercises FFMPegUtil against a real ffmpeg on the PATH: helpers synthesize short clips from
 * lavfi sources into a JUnit temporary directory, and each test feeds them through one conversion
 * step and checks the files and messages produced. The steps follow the upload path zm covers end
 * to end: re-encode to H.264 MP4, remux to TS, cut HLS segments with renamed pieces, and grab a
 * cover frame. Failures are driven by missing inputs or impossible output names, and the tests
 * expect ffmpeg's error text to come back as a value, not as an exception.
 */
package com.velsaro.ffmpeg;

import com.velsaro.ffmpeg.entity.FFMPeg;
import com.velsaro.util.encryption.DesECBUtil;
import com.velsaro.util.upload.webuploader.WebUploadInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 各任务经真实的 ffmpeg 运行；002_ffmpeg 也编译并运行本类，测的是它自己的 FFMPegUtil
 */
class FFMPegUtilTest {

    /**
     * Each test gets a fresh directory, so names like a.mp4 can be reused across tests without
     * clashes.
     */
    @TempDir
    File dir;

    /** 用 PATH 上的 ffmpeg 生成 3 秒 320x240 视频（每秒一个关键帧）和 AAC 音频 */
    private String video(String name, String vcodec) throws Exception {
        // A keyframe every 25 frames at 25 fps lets a 3-second clip be cut into exactly three
        // 1-second HLS segments.
        return video(name, 3, "testsrc=size=320x240:rate=25", "-c:v", vcodec, "-g", "25");
    }

    /** 用 PATH 上的 ffmpeg 由 lavfi 视频源 source 生成 seconds 秒的视频和 AAC 音频 */
    private String video(String name, int seconds, String source, String... codec) throws Exception {
        File f = new File(dir, name);
        // Creates the subfolder for names like upload/lesson.mp4 before ffmpeg writes there.
        f.getParentFile().mkdirs();
        // Both lavfi inputs are cut to the same length by -t; the sine input becomes the audio
        // track.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-t", String.valueOf(seconds), "-i", source,
                "-f", "lavfi", "-t", String.valueOf(seconds), "-i", "sine"));
        command.addAll(Arrays.asList(codec));
        command.addAll(Arrays.asList("-c:a", "aac", "-y", f.getPath()));
        // A nonzero exit fails the test here, before any util code runs; inheritIO shows ffmpeg's
        // errors in the test output.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return f.getPath();
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    private static boolean isJpeg(String path) throws Exception {
        byte[] b = Files.readAllBytes(new File(path).toPath());
        // A JPEG starts with the FF D8 marker; only these two bytes are checked.
        return b.length > 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8;
    }

    /** 播放列表中的切片行 */
    private static List<String> segments(File playlist) throws Exception {
        // Lines starting with # are playlist tags, so what remains are the segment URIs.
        return Files.readAllLines(playlist.toPath()).stream().filter(l -> !l.startsWith("#")).collect(Collectors.toList());
    }

    @Test
    void getImageByVideoWritesAJpegAtThatSecondOrReturnsFalse() throws Exception {
        String in = video("a.mp4", "libx264");
        assertTrue(FFMPegUtil.getImageByVideo(in, 0, path("a.jpg")));
        assertTrue(isJpeg(path("a.jpg")));
        // Second 10 lies past the 3-second clip, so no frame exists; false must come back and no
        // file be left.
        assertFalse(FFMPegUtil.getImageByVideo(in, 10, path("b.jpg")));
        assertFalse(new File(path("b.jpg")).exists());
    }

    @Test
    void convertH264Mp4ReportsTheInputAndReencodesOtherVideo() throws Exception {
        // An mpeg4 input forces a real re-encode, while the returned report still describes the
        // input.
        String in = video("a.mp4", "mpeg4");
        FFMPeg ffmPeg = FFMPegUtil.convertH264Mp4(in, path("b.mp4"));
        assertEquals(in, ffmPeg.getFilePath());
        assertTrue(ffmPeg.getAudio().getType().startsWith("aac"));
        // 44100 is the sample rate the sine source produces, carried through the aac encode.
        assertEquals("44100", ffmPeg.getAudio().getHz());
        assertTrue(ffmPeg.getVideo().getType().startsWith("mpeg4"));
        assertEquals("320x240", ffmPeg.getVideo().getPower());
        // Compared by prefix because the hundredths after 00:00:03 can vary with encoder padding.
        assertTrue(ffmPeg.getTime().startsWith("00:00:03"));
        assertNull(ffmPeg.getMsg());
        // Converting the output again reads back h264, showing b.mp4 was written as H.264.
        assertTrue(FFMPegUtil.convertH264Mp4(path("b.mp4"), path("c.mp4")).getVideo().getType().startsWith("h264"));

        // A missing input is reported through msg rather than thrown, and no output file appears.
        FFMPeg missing = FFMPegUtil.convertH264Mp4(path("none.mp4"), path("d.mp4"));
        assertTrue(missing.getMsg().contains("No such file"));
        assertFalse(new File(path("d.mp4")).exists());
    }

    @Test
    void convertTsWritesTheTsOrSaysWhy() throws Exception {
        String in = video("a.mp4", "libx264");
        // null means success; any returned string is an error message.
        assertNull(FFMPegUtil.convertTs(in, path("a.ts")));
        assertTrue(new File(path("a.ts")).length() > 0);

        assertTrue(FFMPegUtil.convertTs(in, path("b.mp4")).endsWith("文件格式必须为ts"));
        assertTrue(FFMPegUtil.convertTs(path("none.mp4"), path("b.ts")).contains("No such file"));
    }

    @Test
    void convertHlsWritesARenamedPlaylistOfOneSecondSegments() throws Exception {
        String ts = path("a.ts");
        // The clip is remuxed to TS first, and that step must succeed for the HLS check to mean
        // anything.
        assertNull(FFMPegUtil.convertTs(video("a.mp4", "libx264"), ts));
        File hls = new File(dir, "hls");
        String name = FFMPegUtil.convertHls(ts, new File(hls, "index.m3u8").getPath(), 1);

        // The playlist gets a 32-hex-character name and index.m3u8 itself is not kept.
        assertTrue(name.matches("[0-9a-f]{32}\\.m3u8"), name);
        assertFalse(new File(hls, "index.m3u8").exists());
        List<String> segments = segments(new File(hls, name));
        assertEquals(3, segments.size());
        // Every segment line is rewritten to a play URL, so the playlist does not point at the
        // files directly.
        segments.forEach(s -> assertTrue(s.startsWith("/cus_learning/cus_play?p="), s));
        String[] renamed = hls.list((d, n) -> n.endsWith(".ts"));
        assertEquals(3, renamed.length);
        for (String n : renamed) {
            // Segment files carry a 1-based index and a 32-hex id, such as 2- followed by the id
            // for the second segment.
            assertTrue(n.matches("[1-3]-[0-9a-f]{32}\\.ts"), n);
        }
    }

    @Test
    void convertHlsAndMultiRenameRefuseBadArguments() throws Exception {
        String ts = path("a.ts");
        // A non-.m3u8 target, a zero segment time or a missing input each yield a string with the
        // error suffix instead of an exception.
        assertTrue(FFMPegUtil.convertHls(ts, path("hls/index.txt"), 1).endsWith("-转换hls错误"));
        assertTrue(FFMPegUtil.convertHls(ts, path("hls/index.m3u8"), 0).endsWith("-转换hls错误"));
        assertTrue(FFMPegUtil.convertHls(path("none.ts"), path("hls/index.m3u8"), 1).endsWith("-转换hls错误"));
        // multiRename on a nonexistent path gives null.
        assertNull(FFMPegUtil.multiRename(path("none"), path("index.m3u8")));
    }

    /** 2 秒、约 12 MB 的 H.264 噪声视频：切片时间按大小算会小于 1 秒 */
    @Test
    void zmTurnsTheUploadIntoHlsWithACover() throws Exception {
        File hls = new File(dir, "guid-1");
        WebUploadInfo info = new WebUploadInfo();
        info.setName("lesson");
        // -qp 0 encodes losslessly, so noise frames cannot compress and the file stays large.
        info.setStorageFileFolder(video("upload/lesson.mp4", 2, "nullsrc=s=480x360,geq=random(1)*255:128:128", "-c:v", "libx264", "-qp", "0"));
        info.setM3u8FileFolder(new File(hls, "lesson.mp4").getPath());
        info.setM3u8File(new File(hls, "index.m3u8").getPath());
        info.setGuidFolder("guid-1");
        // hls is created up front as the folder for the mp4, the playlist and the segments.
        hls.mkdirs();

        WebUploadInfo result = FFMPegUtil.zm(info);

        // On success zm fills in and returns the same object.
        assertSame(info, result);
        assertNull(result.getError());
        assertTrue(isJpeg(result.getCover()));
        String[] playlists = hls.list((d, n) -> n.endsWith(".m3u8"));
        assertEquals(1, playlists.length);
        // The play path is /cus_play?p= plus the default-key DES Base64 of guidFolder and playlist
        // name; the ciphertext is recomputed, not hard-coded.
        assertEquals("/cus_play?p=" + DesECBUtil.encryptDES("guid-1/" + playlists[0], null), result.getTranscodingPath());
        // Every segment listed in the playlist must have a matching .ts file.
        assertEquals(segments(new File(hls, playlists[0])).size(), hls.list((d, n) -> n.endsWith(".ts")).length);
        // The upload, the intermediate mp4 and the intermediate ts are all gone after success.
        assertFalse(new File(info.getStorageFileFolder()).exists());
        assertFalse(new File(info.getM3u8FileFolder()).exists());
        assertFalse(new File(hls, "lesson.ts").exists());
    }

    @Test
    void zmReturnsAnErrorForAMissingUploadAndKeepsTheMp4WhenTsFails() throws Exception {
        WebUploadInfo info = new WebUploadInfo();
        info.setStorageFileFolder(path("none.mp4"));
        info.setM3u8FileFolder(path("none-h264.mp4"));
        info.setM3u8File(path("index.m3u8"));

        WebUploadInfo result = FFMPegUtil.zm(info);
        // A failed conversion returns a new WebUploadInfo with error set, not the input object.
        assertNotSame(info, result);
        assertNotNull(result.getError());

        // 名字过长，ts 文件写不出
        info.setName(String.join("", Collections.nCopies(40, "lesson-")));
        info.setStorageFileFolder(video("upload/lesson.avi", "mpeg4"));
        // 40 copies of lesson- make 280 characters, past the 255-byte name limit of common
        // filesystems, so the TS step fails and its error text surfaces.
        assertTrue(FFMPegUtil.zm(info).getError().contains("File name too long"));
        // The H.264 mp4 from the first step is still there, with content, when the TS step fails.
        assertTrue(new File(info.getM3u8FileFolder()).length() > 0);
    }
}
