/*
 * Turns an uploaded video into an HLS playlist whose segment files are renamed and whose entries
 * are encrypted play URLs, by running the ffmpeg command line. zm drives the pipeline:
 * convertH264Mp4 probes the file with getVideoInfo and copies or re-encodes its streams,
 * getImageByVideo grabs a cover frame, convertTs remuxes to MPEG-TS, and convertHls segments the
 * result and calls multiRename to rewrite the playlist. Each step builds an argument list that
 * starts with ffmpeg_path and runs it through command, which returns ffmpeg's stderr text. A step
 * counts as successful when its output file exists and is non-empty. Each intermediate file is
 * deleted once the next step has consumed it.
 */
package com.velsaro.ffmpeg;

import ws.schild.jave.DefaultFFMPEGLocator;
import ws.schild.jave.Encoder;
import ws.schild.jave.EncodingAttributes;
import ws.schild.jave.MultimediaObject;
import ws.schild.jave.AudioAttributes;
import com.velsaro.ffmpeg.entity.FFMPeg;
import com.velsaro.ffmpeg.entity.FFMPegAudio;
import com.velsaro.ffmpeg.entity.FFMPegVideo;
import ws.schild.jave.VideoAttributes;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.date.DateTime;
import com.velsaro.util.encryption.AESUtil;
import com.velsaro.util.encryption.DesECBUtil;
import com.velsaro.util.encryption.MD5Util;
import com.velsaro.util.logs.LogUtil;
import com.velsaro.util.upload.webuploader.WebUploadInfo;
import com.velsaro.util.uuid.JUUID;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFMPegUtil {
	/**
	 * Prepended to each segment's base name before AES encryption in multiRename, so changing it
	 * changes every segment file name produced afterwards.
	 */
	private static final String key = "CHANGE_ME_KEY"; // 安全起见可更改
	/**
	 * Standalone trial run that uses JAVE's Encoder rather than the command helpers: it re-encodes
	 * video to libx264 at 3 Mbit/s and 30 fps, then grabs a frame at second 4.
	 */
	public static void main(String[] args) throws ParseException {
		File source = new File("D://IMG_7961.MP4");
		File target = new File("D://target.MP4");
		try {
			AudioAttributes audio = new AudioAttributes();
			audio.setCodec("copy");
			audio.setBitRate(128000);
			audio.setChannels(2);
			audio.setSamplingRate(44100);

			VideoAttributes video = new VideoAttributes();
			video.setCodec("libx264");
			video.setBitRate(3000000);
			video.setFrameRate(30);

			EncodingAttributes attrs = new EncodingAttributes();
			attrs.setFormat("mp4");
			attrs.setAudioAttributes(audio);
			attrs.setVideoAttributes(video);
			// ffmpeg_path is declared further down, but static initializers finish before main
			// runs, so it is already resolved here.
			System.err.println(ffmpeg_path);
			Encoder encoder = new Encoder();

			encoder.encode(new MultimediaObject(source), target, attrs);

			getImageByVideo(target.getAbsolutePath(), 4, new File("D://target.jpg").getAbsolutePath());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ffmpeg视频截取图片
	public static boolean getImageByVideo(String videoPath, int second, String outPath) {
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpeg_path);
		commands.add("-i");
		commands.add(videoPath);
		commands.add("-ss");
		// A second of 0 is mapped to 1. Other values, including negative ones, are passed through
		// unchanged.
		commands.add(second == 0 ? "1" : String.valueOf(second));
		commands.add("-f");
		commands.add("image2");
		commands.add("-y");
		commands.add(outPath);

		command(commands);
		// The frame counts as extracted only if ffmpeg left a non-empty file; the text returned by
		// command is ignored here.
		if (new File(outPath).exists() && new File(outPath).length() != 0L) {
			return true;
		}
		return false;
	}

	/**
	 * @summary MP4格式转换实现H.264编码和AAC编码
	 **/
	public static FFMPeg convertH264Mp4(String oldFilePath, String outFilePath) {
		// Probing first decides per stream whether it can be copied; getAudio or getVideo is null
		// when ffmpeg's output did not match.
		FFMPeg ffmPeg = getVideoInfo(oldFilePath);
		LogUtil.debug(oldFilePath + " audio:" + (null != ffmPeg.getAudio() ? ffmPeg.getAudio().getType() : null)
				+ ",video:" + (null != ffmPeg.getVideo() ? ffmPeg.getVideo().getType() : null));
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpeg_path);
		commands.add("-i");
		commands.add(oldFilePath);
		commands.add("-acodec"); // 指定音频编码器
		// Matches on the codec text ffmpeg printed, e.g. "aac (LC)" contains "aac", so that stream
		// is copied instead of re-encoded.
		if (null != ffmPeg.getAudio() && ffmPeg.getAudio().getType().contains("aac")) {
			commands.add("copy");
		} else {
			commands.add("libfdk_aac");
		}
		commands.add("-vcodec");// 选择视频编码库，h264编码
		if (null != ffmPeg.getVideo() && ffmPeg.getVideo().getType().contains("h264")) {
			commands.add("copy");
		} else {
			commands.add("libx264");
		}
		commands.add("-y");
		commands.add(outFilePath);

		// 运行ffmpeg，执行转换
		try {
			String sb = command(commands);

			if (!new File(outFilePath).exists() || new File(outFilePath).length() == 0L) {
				LogUtil.error("\n{\n{}　　　　　,{}\n}\n", sb, "格式转换错误");
				// A non-null msg is the failure signal read by zm. On success msg is left unset.
				ffmPeg.setMsg(sb);
				return ffmPeg;
			} else {
				LogUtil.debug("\n{\n{}　　　　　,{}\n}\n", sb, "格式转换SUCCESS");
				return ffmPeg;
			}

		} catch (Exception e) {
			ffmPeg.setMsg(e.getMessage());
			return ffmPeg;
		}

	}

	/**
	 * @summary MP4转化为TS
	 **/
	public static String convertTs(String oldFilePath, String outFilePath) {
		// This is a substring test on the whole path, not an extension check.
		if (!outFilePath.contains("ts")) {
			LogUtil.error("\n{\n　　　　　{}\n}\n", outFilePath + "文件格式必须为ts");
			return outFilePath + "文件格式必须为ts";
		}
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpeg_path);
		commands.add("-i");
		commands.add(oldFilePath);
		commands.add("-acodec"); // 指定音频编码器
		commands.add("copy");
		commands.add("-vcodec");
		commands.add("copy");
		// h264_mp4toannexb rewrites the H.264 stream from MP4's length-prefixed form to the
		// start-code form MPEG-TS needs, which is what allows plain stream copy here.
		commands.add("-vbsf");
		commands.add("h264_mp4toannexb");
		commands.add("-y");
		commands.add(outFilePath);
		// 运行ffmpeg，执行转换
		try {
			String sb = command(commands);
			if (!new File(outFilePath).exists() || new File(outFilePath).length() == 0L) {
				LogUtil.error("\n{\n{}　　　　　,{}\n}\n", sb, "转换ts错误");
				return sb;
			} else {
				LogUtil.debug("\n{\n{}　　　　　,{}\n}\n", sb, "转换ts成功");
				// A null return means success, and zm treats any non-null text as an error.
				return null;
			}
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * @summary M3U8封装实现
	 **/
	public static String convertHls(String oldFilePath, String outFilePath, int second) {
		if (!outFilePath.contains("m3u8")) {
			LogUtil.error("\n{\n　　　　　{}\n}\n", outFilePath + "文件格式必须为m3u8");
			return outFilePath + "文件格式必须为m3u8-转换hls错误";
		}
		if (second <= 0) {
			LogUtil.error("\n{\n　　　　　{}\n}\n", outFilePath + "切片时间second必须大于0");
			return outFilePath + "切片时间second必须大于0-转换hls错误";
		}
		File outFile = new File(outFilePath);
		// Only a single missing directory level is created.
		if (!new File(outFile.getParent()).exists()) {
			new File(outFile.getParent()).mkdir();
		}

		List<String> commands = new ArrayList<String>();
		commands.add(ffmpeg_path);
		commands.add("-i");
		commands.add(oldFilePath);
		commands.add("-c");
		commands.add("copy");
		commands.add("-map");
		commands.add("0");
		commands.add("-f");
		// The segment muxer writes the playlist to outFilePath and numbers segments from 0 as
		// ts-file-0.ts, ts-file-1.ts and so on in the playlist's directory, the names multiRename
		// later looks for.
		commands.add("segment");
		commands.add("-segment_list");
		commands.add(outFilePath);
		commands.add("-segment_time");
		commands.add(String.valueOf(second));
		commands.add("-y");
		commands.add(outFile.getParent() + "/ts-file-%d.ts");
		// 运行ffmpeg，执行转换
		try {
			String sb = command(commands);

			if (!new File(outFilePath).exists() || new File(outFilePath).length() == 0L) {
				LogUtil.error("\n{\n{}　　　　　,{}\n}\n", sb, "转换hls错误");
				// Every failure return carries the "-转换hls错误" suffix, which zm uses to tell errors
				// apart from the playlist name returned on success.
				return sb + "-转换hls错误";
			} else {
				String newPath = multiRename(outFile.getParent(), outFilePath);
				LogUtil.debug("\n{\n{}　　　　　,{}\n}\n", sb, "转换hls成功");
				return newPath;
			}
		} catch (Exception e) {
			return e.getMessage() + "-转换hls错误";
		}

	}

	/**
	 * Resolved once at class initialization through JAVE's locator, and used as the first argument
	 * of every command.
	 */
	private static String ffmpeg_path = new DefaultFFMPEGLocator().getFFMPEGExecutablePath();

	// 获取文件信息
	private static FFMPeg getVideoInfo(String file_path) {
		FFMPeg ffmPeg = new FFMPeg();
		ffmPeg.setFilePath(file_path);
		// 1.调取ffmpeg 获取视频信息
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpeg_path);
		commands.add("-i");
		commands.add(file_path);
		try {
			ProcessBuilder builder = new ProcessBuilder();
			builder.command(commands);
			Process p = builder.start();

			// 2.从输入流中读取视频信息
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			// 音频
			String regexAudio = "Audio: (.*?), (\\d*) Hz";
			Pattern audiopattern = Pattern.compile(regexAudio);
			Matcher audio = audiopattern.matcher(sb.toString());
			if (audio.find()) {
				FFMPegAudio ffmPegAudio = new FFMPegAudio();
				ffmPegAudio.setType(audio.group(1));
				ffmPegAudio.setHz(audio.group(2));
				ffmPeg.setAudio(ffmPegAudio);
			}
			// 视频
			String regexVideo = "Video: (.*?), (.*?), (.*?)[,\\s]";
			Pattern videopattern = Pattern.compile(regexVideo);
			Matcher video = videopattern.matcher(sb.toString());
			if (video.find()) {
				FFMPegVideo ffmPegVideo = new FFMPegVideo();
				ffmPegVideo.setType(video.group(1));
				ffmPegVideo.setPower(video.group(3));
				ffmPeg.setVideo(ffmPegVideo);
			}
			// 时长
			String regexDuration = "Duration: (.*?), start: (.*?), bitrate: (\\d*) kb\\/s";
			Pattern durationpattern = Pattern.compile(regexDuration);
			Matcher duration = durationpattern.matcher(sb.toString());
			if (duration.find()) {
				// Stores only the duration text, e.g. "00:01:05.20" from "Duration: 00:01:05.20,
				// start: 0.000000, bitrate: 1234 kb/s".
				ffmPeg.setTime(duration.group(1));
			}
		} catch (Exception e) {
			// On failure the partly filled object is still returned, with audio, video or time
			// possibly unset.
			e.printStackTrace();
		}

		return ffmPeg;
	}

	/**
	 * 重命名m3u8列表中的ts文件，并写出新的m3u8文件
	 *
	 * @param path
	 * @param outFilePath
	 */
	public static String multiRename(String path, String outFilePath) throws Exception {

		File file = new File(path);
		boolean isDirectory = file.isDirectory();
		if (!isDirectory) {
			LogUtil.error(path + "不是一个文件夹！");
			return null;
		}
		File f = null;
		String oldFileName = "";
		File filename = new File(outFilePath); // 要读取的m3u8文件

		InputStreamReader reader = new InputStreamReader(new FileInputStream(filename)); // 建立一个输入流对象reader
		BufferedReader br = new BufferedReader(reader);

		StringBuffer sb = new StringBuffer();
		List<String> list = new ArrayList<>();
		String line = "";
		while ((line = br.readLine()) != null) {
			// The newline is added back so that lines without a segment can be copied to the new
			// playlist unchanged.
			list.add(line + "\n");
		}
		reader.close();
		br.close();

		File writename = new File(path + "/" + MD5Util.MD5Encode(JUUID.getUUID(), "utf-8") + ".m3u8");

		writename.createNewFile();
		BufferedWriter out = new BufferedWriter(new FileWriter(writename));
		int k = 1;// 设置起始

		for (String fileName : list) {
			if(fileName.contains(".ts")) {
				oldFileName = fileName.replaceAll("\n", "");
				// The name is derived from key plus the base name without ".ts"; for
				// "ts-file-0.ts\n" the base is "ts-file-0". The result is AES-encrypted, then
				// hashed with MD5 twice.
				String uuid = MD5Util.MD5Encode(AESUtil.encrypt(key + fileName.substring(0, fileName.lastIndexOf(".ts")), null), "utf-8");
				fileName = fileName.replace(fileName.substring(0, fileName.lastIndexOf(".ts")), MD5Util.MD5Encode(uuid, "utf-8"));
				String toName = fileName.replaceAll("\n", "");
				f = new File(path + "/" + oldFileName);
				// k starts at 1 while ffmpeg numbered from 0, so ts-file-0.ts becomes
				// "1-<hash>.ts".
				f.renameTo(new File(path + "/" + k + "-" + toName));
				String n = DesECBUtil.encryptDES(file.getName() + "/" + k + "-" + toName, null);
				// A trailing "/" in the DES output is swapped for ".qty" before the text goes into
				// the query string.
				if (n.substring(n.length() - 1).equals("/")) {
					n = n.substring(0, n.length() - 1) + ".qty";
				}
				n = "/cus_learning/cus_play?p=" + n;
				sb.append(n).append("\n");
				k++;
			}else {
				sb.append(fileName);
			}
		}
		// 将下面对像输出到流里面
		out.write(sb.toString());
		out.flush();
		out.close();
		// The original playlist is removed, so only the randomly named copy returned here remains.
		filename.delete();
		return writename.getName();
	}

	/**
	 * Converts "HH:MM:SS.ss" to whole seconds, e.g. "01:02:03.6" gives 3600 + 120 + 4 = 3724. The
	 * fractional part is rounded.
	 */
	private static int getTimelen(String timelen) {
		int seconds = 0;
		String strs[] = timelen.split(":");
		if (strs[0].compareTo("0") > 0) {
			seconds += Integer.valueOf(strs[0]) * 60 * 60;// 秒
		}
		if (strs[1].compareTo("0") > 0) {
			seconds += Integer.valueOf(strs[1]) * 60;
		}
		if (strs[2].compareTo("0") > 0) {
			seconds += Math.round(Float.valueOf(strs[2]));
		}
		return seconds;
	}

	/**
	 * The order matters: the cover is taken from the original upload before that file is deleted,
	 * and the TS size is read before tsFile is deleted.
	 */
	public static WebUploadInfo zm(WebUploadInfo webUploadInfo) {
		boolean converted = false;
		FFMPeg ffmPeg = convertH264Mp4(webUploadInfo.getStorageFileFolder(), webUploadInfo.getM3u8FileFolder());
		if (null != ffmPeg && TypeConvert.isNull(ffmPeg.getMsg())) {
			converted = true;
		}
		if (converted) {
			String imagePath = new File(webUploadInfo.getStorageFileFolder()).getParent() + "/" + JUUID.getUUID() + ".jpg";
			boolean flag = FFMPegUtil.getImageByVideo(webUploadInfo.getStorageFileFolder(), 1, imagePath);
			if (flag) {// 生成视频封面
				webUploadInfo.setCover(imagePath);
			}

			new File(webUploadInfo.getStorageFileFolder()).delete();

			File tsFile = new File(new File(webUploadInfo.getM3u8FileFolder()).getParent(), webUploadInfo.getName() + ".ts");

			String tsResult = FFMPegUtil.convertTs(webUploadInfo.getM3u8FileFolder(), tsFile.getPath());

			if (!TypeConvert.isNull(tsResult)) {
				// The error result is a fresh object, so none of the upload's other fields are
				// returned with it.
				webUploadInfo = new WebUploadInfo();
				webUploadInfo.setError(tsResult);
				return webUploadInfo;
			}

			new File(webUploadInfo.getM3u8FileFolder()).delete();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(DateTime.parse(ffmPeg.getTime()));
			// Calendar.HOUR is the 12-hour field. The sum is the clip length in seconds as parsed
			// by DateTime.parse.
			long times = (calendar.get(Calendar.HOUR) * 60 * 60) + (calendar.get(Calendar.MINUTE) * 60)
					+ (calendar.get(Calendar.SECOND));
			// 按约2MB一个切片计算切片时长
			long segmentCount = Math.max(1L, tsFile.length() / 1024L / 1024L / 2L);
			long segmentTime = Math.max(1L, times / segmentCount);

			String m3u8 = FFMPegUtil.convertHls(tsFile.getPath(), webUploadInfo.getM3u8File(), (int) segmentTime);

			tsFile.delete();

			if (m3u8.contains("-转换hls错误")) {
				webUploadInfo = new WebUploadInfo();
				webUploadInfo.setError(m3u8.split("-转换hls错误")[0]);
				return webUploadInfo;
			}

			String path = null;
			try {
				// The playlist's public path is the DES-encrypted "<guidFolder>/<playlist name>".
				// If encryption throws, the transcoding path stays null.
				String value = DesECBUtil.encryptDES(webUploadInfo.getGuidFolder() + "/" + m3u8, null);
				path = "/cus_play?p=" + value;
			} catch (Exception e) {
				e.printStackTrace();
			}
			webUploadInfo.setTranscodingPath(path);
			return webUploadInfo;
		} else {
			webUploadInfo = new WebUploadInfo();
			webUploadInfo.setError(TypeConvert.isNull(ffmPeg.getMsg()) ? "convertH264Mp4 to error" : ffmPeg.getMsg());
		}
		return webUploadInfo;
	}

	/**
	 * 执行命令，返回ffmpeg的错误输出
	 **/
	public static String command(List<String> commands) {
		try {
			ProcessBuilder builder = new ProcessBuilder();
			builder.command(commands);
			Process p = builder.start();
			// 从错误流中读取ffmpeg输出
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				// ffmpeg writes its log to stderr. Each line is indented with full-width spaces to
				// match the log layouts used by the callers.
				sb.append("　　　　　" + line + "\n");
			}
			// Reading to end of stream returns only once ffmpeg closes stderr, so callers check
			// output files after the run. Stdout is not read.
			br.close();
			return sb.toString();
		} catch (Exception e) {
			return e.getMessage();
		}

	}

}
