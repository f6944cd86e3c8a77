/*
 * Wraps the ffmpeg command-line tool to turn an uploaded video into an HLS segment set. The steps
 * are: probe, normalise to an H.264/AAC MP4, grab a cover frame, remux to MPEG-TS, then cut into
 * segments with a playlist. Each step builds an argument list, starts ffmpeg with ProcessBuilder,
 * reads its stderr to the end, and judges success only by whether the expected output file exists
 * and is non-empty, never by exit code. zm runs the steps in order and deletes each intermediate
 * file once the next one exists. multiRename then rewrites the playlist so segment names are
 * hashed and entries DES-encrypted.
 */
package com.velsaro.ffmpeg;

import com.velsaro.ffmpeg.entity.FFMPeg;
import com.velsaro.ffmpeg.entity.FFMPegAudio;
import com.velsaro.ffmpeg.entity.FFMPegVideo;
import com.velsaro.util.SystemUtil;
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

    // 切片文件名加密前缀
    private static final String key = "PLACEHOLDER_KEY";
    /**
     * Executable placed first in every ffmpeg command here; set once by the static block at class
     * load and not changed afterwards.
     */
    private static String ffmpeg_path=null;

    static {
        if (SystemUtil.isWindows()) {
            ffmpeg_path="C:\\Users\\Administrator\\Desktop\\ffmpeg\\bin\\ffmpeg.exe";//window
        }else{
            // The bare name is resolved through PATH when the process starts, so if ffmpeg is
            // absent builder.start() throws and each caller turns that into its failure result.
            ffmpeg_path="ffmpeg";//linux
        }
    }


    public static void main(String[] args) throws ParseException {
    }

    /**
     * Extracts one frame at the given second as an image and returns true only if outPath ends up
     * non-empty. A second of 0 is sent as 1, and -y overwrites an existing file.
     */
    public static boolean getImageByVideo(String videoPath, int second, String outPath) {
        List<String> commands = new ArrayList<String>();
        commands.add(ffmpeg_path);
        commands.add("-i");
        commands.add(videoPath);
        commands.add("-ss");
        commands.add(second==0?"1":String.valueOf(second));
        commands.add("-f");
        commands.add("image2");
        commands.add("-y");
        commands.add(outPath);
        try {
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(commands);
            Process p = builder.start();
            // Reading stderr until it closes drains ffmpeg's progress output so the child cannot
            // block on a full pipe. It also makes this method wait for ffmpeg to finish before the
            // output file is checked; the collected text is discarded.
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(p.getErrorStream()));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append("　　　　　" + line + "\n");
            }
            br.close();
            if(new File(outPath).exists()==false ||new File(outPath).length() == 0){
                return false;
            }

            return true;
        }catch (Exception e) {
            return false;
        }

    }

    /**
     * 统一转 mp4 h264
     * @param oldFilePath
     * @param outFilePath
     * @return
     */
    public static FFMPeg convertH264Mp4(String oldFilePath,String outFilePath) {
        // Probes the codecs first so streams already in the target codec are copied rather than
        // re-encoded.
        FFMPeg ffmPeg=getVideoInfo(oldFilePath);

        LogUtil.debug(oldFilePath+" audio:"+(null!=ffmPeg.getAudio()?ffmPeg.getAudio().getType():null)
                +",video:"+(null!=ffmPeg.getVideo()?ffmPeg.getVideo().getType():null));

        List<String> commands = new ArrayList<String>();
        commands.add(ffmpeg_path);
        commands.add("-i");
        commands.add(oldFilePath);

        commands.add("-acodec");
        // Codec names come from getVideoInfo's regex group, so "aac (LC)" contains "aac" and is
        // copied. A missing audio stream or any other codec is encoded with libfdk_aac, which the
        // installed ffmpeg build must provide.
        if(null!=ffmPeg.getAudio() && ffmPeg.getAudio().getType().contains("aac") ){
            commands.add("copy");
        }else{
            commands.add("libfdk_aac");
        }
        commands.add("-vcodec");
        // Same rule for video: "h264 (High)" is copied, while any other codec or a missing video
        // stream is encoded with libx264.
        if(null!=ffmPeg.getVideo() && ffmPeg.getVideo().getType().contains("h264")){
            commands.add("copy");
        }else{
            commands.add("libx264");
        }

        commands.add("-y");
        commands.add(outFilePath);
        try {
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(commands);
            Process p = builder.start();
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(p.getErrorStream()));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append("　　　　　" + line + "\n");
            }
            br.close();
            // On failure the returned object carries ffmpeg's stderr in msg. zm treats an empty
            // msg as success, so the probe result is returned in both cases.
            if(new File(outFilePath).exists()==false || new File(outFilePath).length() == 0){
                LogUtil.error("\n{\n{}　　　　　,{}\n}\n",sb.toString(),"格式转换错误");
                ffmPeg.setMsg(sb.toString());
                return ffmPeg;
            }else{
                LogUtil.debug("\n{\n{}　　　　　,{}\n}\n",sb.toString(),"格式转换SUCCESS");
                return ffmPeg;
            }

        }catch (Exception e) {
            ffmPeg.setMsg(e.getMessage());
            return ffmPeg;
        }
    }


    /**
     * 转换TS
     * @param oldFilePath
     * @param outFilePath
     * @return
     */
    public static String convertTs(String oldFilePath,String outFilePath) {
        // Only a substring test, so any path containing "ts" anywhere passes. A rejected path gets
        // the error text back instead of null.
        if(!outFilePath.contains("ts")){
            LogUtil.error("\n{\n　　　　　{}\n}\n",outFilePath+"文件格式必须为ts");
            return outFilePath+"文件格式必须为ts";
        }
        List<String> commands = new ArrayList<String>();
        commands.add(ffmpeg_path);
        commands.add("-i");
        commands.add(oldFilePath);
        commands.add("-acodec");
        commands.add("copy");
        commands.add("-vcodec");
        commands.add("copy");

        // Streams are copied, and the h264_mp4toannexb bitstream filter rewrites H.264 from MP4's
        // length-prefixed form to the start-code form that MPEG-TS carries. For this the input
        // must already be H.264, as convertH264Mp4 produces.
        commands.add("-vbsf");
        commands.add("h264_mp4toannexb");

        commands.add("-y");
        commands.add(outFilePath);
        try {
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(commands);
            Process p = builder.start();
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(p.getErrorStream()));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append("　　　　　" + line + "\n");
            }
            br.close();
            // Returns null for success, otherwise the stderr text or the exception message; zm
            // tests the result with TypeConvert.isNull.
            if(new File(outFilePath).exists()==false || new File(outFilePath).length() == 0){
                LogUtil.error("\n{\n{}　　　　　,{}\n}\n",sb.toString(),"转换ts错误");
                return sb.toString();
            }else{
                LogUtil.debug("\n{\n{}　　　　　,{}\n}\n",sb.toString(),"转换ts成功");
                return null;
            }

        }catch (Exception e) {
            return e.getMessage();
        }
    }


    /**
     * main.ts片段
     * main.m3u8文件
     * @param oldFilePath
     * @param outFilePath
     * @param second 切片时间
     * @return
     */
    public static String convertHls(String oldFilePath,String outFilePath,int second) {
        // Every error return ends with the "-转换hls错误" suffix, which zm searches for and strips to
        // tell errors apart from the playlist name returned on success.
        if(!outFilePath.contains("m3u8")){
            LogUtil.error("\n{\n　　　　　{}\n}\n",outFilePath+"文件格式必须为m3u8");
            return outFilePath+"文件格式必须为m3u8"+"-转换hls错误";
        }

        // second becomes -segment_time and must be at least 1; zm clamps its computed value with
        // Math.max(1, ...) to pass this check.
        if(second<=0){
            LogUtil.error("\n{\n　　　　　{}\n}\n",outFilePath+"切片时间second必须大于0");
            return outFilePath+"切片时间second必须大于0"+"-转换hls错误";
        }

        File outFile=new File(outFilePath);

        // mkdir creates only the final directory level, so the level above it must already exist.
        if (! new File(outFile.getParent()).exists())  {
            new File(outFile.getParent()).mkdir();
        }

        List<String> commands = new ArrayList<String>();
        commands.add(ffmpeg_path);


        commands.add("-i");
        commands.add(oldFilePath);

        // "-c copy -map 0" keeps every input stream without re-encoding. The segment muxer writes
        // the list of produced pieces to outFilePath.
        commands.add("-c");
        commands.add("copy");
        commands.add("-map");
        commands.add("0");
        commands.add("-f");
        commands.add("segment");

        commands.add("-segment_list");
        commands.add(outFilePath);

        commands.add("-segment_time");
        commands.add(String.valueOf(second));

        commands.add("-y");
        // Segments go beside the playlist as ts-file-0.ts, ts-file-1.ts and so on. multiRename
        // later finds them by the names in that list inside this same directory.
        commands.add(outFile.getParent()+"/"+"ts-file-%d.ts");
        try {
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(commands);
            Process p = builder.start();
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(p.getErrorStream()));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append("　　　　　" + line + "\n");
            }
            br.close();
            if(new File(outFilePath).exists()==false || new File(outFilePath).length() == 0){
                LogUtil.error("\n{\n{}　　　　　,{}\n}\n",sb.toString(),"转换hls错误");
                return sb.toString()+"-转换hls错误";
            }else{

                // On success the raw list is replaced by a renamed copy, and the copy's file name,
                // not its full path, is returned.
                String newPath=multiRename(outFile.getParent(),outFilePath);
                LogUtil.debug("\n{\n{}　　　　　,{}\n}\n",sb.toString(),"转换hls成功");
                return newPath;
            }

        }catch (Exception e) {
            return e.getMessage()+"-转换hls错误";
        }

    }


    /**
     * Runs "ffmpeg -i file" with no output, which makes ffmpeg print the stream summary to stderr
     * and stop. Three regexes parse that text into an FFMPeg whose audio, video and time stay null
     * when not matched.
     */
    private static FFMPeg getVideoInfo(String file_path){
        FFMPeg ffmPeg = new FFMPeg();
        ffmPeg.setFilePath(file_path);

        List<String> commands = new ArrayList<String>();
        commands.add(ffmpeg_path);
        commands.add("-i");
        commands.add(file_path);

        try {
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(commands);
            Process p = builder.start();
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(p.getErrorStream()));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators, so each regex sees one long string and its
                // first match in the whole output wins.
                sb.append(line);
            }
            br.close();

            //解析音频
            String regexAudio="Audio: (.*?), (\\d*) Hz";
            // Example: "Audio: aac (LC), 44100 Hz" gives type "aac (LC)" and hz "44100"; the lazy
            // group stops at the first ", digits Hz".
            Pattern audiopattern = Pattern.compile(regexAudio);
            Matcher audio = audiopattern.matcher(sb.toString());
            if (audio.find( )) {
                FFMPegAudio ffmPegAudio = new FFMPegAudio();
                ffmPegAudio.setType(audio.group(1));
                ffmPegAudio.setHz(audio.group(2));
                ffmPeg.setAudio(ffmPegAudio);
            }

            //解析视频
            String regexVideo="Video: (.*?), (.*?), (.*?)[,\\s]";
            // Example: "Video: h264 (High), yuv420p, 1280x720 [SAR 1:1]" gives type "h264 (High)"
            // and power "1280x720"; the middle field is skipped.
            Pattern videopattern = Pattern.compile(regexVideo);
            Matcher video = videopattern.matcher(sb.toString());
            if (video.find( )) {
                FFMPegVideo ffmPegVideo = new FFMPegVideo();
                ffmPegVideo.setType(video.group(1));
                ffmPegVideo.setPower(video.group(3));
                ffmPeg.setVideo(ffmPegVideo);
            }

            //解析时长
            String regexDuration="Duration: (.*?), start: (.*?), bitrate: (\\d*) kb\\/s";
            // Example: "Duration: 00:05:00.00, start: 0.000000, bitrate: 1200 kb/s" stores
            // "00:05:00.00", which zm later parses as a time value.
            Pattern durationpattern = Pattern.compile(regexDuration);
            Matcher duration = durationpattern.matcher(sb.toString());
            if (duration.find( )) {
                ffmPeg.setTime(duration.group(1));
            }

        }catch (Exception e) {
            // Failures are only printed, and the caller gets the partly filled object. A probe
            // that never ran therefore leads convertH264Mp4 to re-encode both streams.
            e.printStackTrace();
        }
        return ffmPeg;
    }



    /**
     * <dl><dt><span class="strong">Title:</span></dt><dd>批量重命名</dd></dl>
     * <dl><dt><span class="strong">Description:</span></dt><dd></dd></dl>
     * @param path  文件夹路径
     * @param outFilePath m3u8文件路径
     * @return 新生成的m3u8文件名，切片文件按 1 - .... 规则重命名
     * @throws Exception
     */
    public static String multiRename(String path,String outFilePath) throws Exception {
        File file = new File(path);
        boolean isDirectory = file.isDirectory();
        if (!isDirectory) {
            LogUtil.error(path+"不是一个文件夹！");
            return null;
        }
        File f = null;
        String oldFileName="";
        File filename = new File(outFilePath);
        // The whole playlist is read into memory, one entry per line with its newline kept, before
        // any segment is renamed or the list deleted.
        InputStreamReader reader = new InputStreamReader(
                new FileInputStream(filename));
        BufferedReader br = new BufferedReader(reader);
        StringBuffer sb = new StringBuffer();
        List<String> list=new ArrayList<String>();
        String line = "";
        while ((line = br.readLine()) != null) {
            list.add(line+"\n");
        }
        reader.close();
        br.close();



        // The rewritten list gets a fresh name (MD5 of a random UUID) in the same directory, so it
        // does not overwrite the list being read.
        File writename = new File(path+"/"+ MD5Util.MD5Encode(JUUID.getUUID(),"utf-8")+".m3u8");
        writename.createNewFile(); // 创建新文件
        BufferedWriter out = new BufferedWriter(new FileWriter(writename));
        int k = 1;

        for (String fileName : list) {
            // Any line containing ".ts" is treated as a segment name relative to path; all other
            // lines are copied unchanged with their newline.
            if(fileName.contains(".ts")){
                oldFileName=fileName.replaceAll("\n","");
                // For "ts-file-0.ts\n" the stem "ts-file-0" is prefixed with key, AES-encrypted
                // and MD5-hashed. The next line hashes that again and puts it in place of the
                // stem, giving "<hash>.ts\n".
                String uuid= MD5Util.MD5Encode(AESUtil.encrypt(key+fileName.substring(0,fileName.lastIndexOf(".ts")),null),"utf-8");
                fileName = fileName.replace(fileName.substring(0,fileName.lastIndexOf(".ts")),MD5Util.MD5Encode(uuid,"utf-8"));
                String toName=fileName.replaceAll("\n","");
                f = new File(path+"/"+oldFileName);
                // k counts segments from 1 in playlist order, so the first file becomes
                // "1-<hash>.ts" and later ones carry 2, 3 and so on.
                f.renameTo(new File(path+"/"+k+"-"+toName));




                // The playlist entry is not the file name but "/cus_learning/cus_play?p=" followed
                // by the DES-encrypted "directoryName/1-<hash>.ts". A trailing "/" in that
                // ciphertext text is swapped for ".qty".
                String n= DesECBUtil.encryptDES(file.getName()+"/"+k+"-"+toName,null);
                if(n.substring(n.length()-1).equals("/")){
                    n=n.substring(0,n.length()-1)+".qty";
                }
                n="/cus_learning/cus_play?p="+n;
                sb.append(n).append("\n");


                k++;
            }else{
                sb.append(fileName);
            }
        }
        out.write(sb.toString());
        out.flush();
        out.close();


        // The original list is deleted only after the new one has been flushed and closed.
        filename.delete();

        return writename.getName();
    }

    /**
     * 时间转成秒
     */
    private static   int getTimelen(String timelen){
        // Converts "h:m:s" to whole seconds, rounding the seconds field: "01:02:03.6" gives 3600 +
        // 120 + 4 = 3724. A field that compares lexically at or below "0" adds nothing, and fewer
        // than three fields throws ArrayIndexOutOfBoundsException.
        int seconds=0;
        String strs[] =timelen.split(":");

        if(strs[0].compareTo("0")>0){
            seconds+=(Integer.valueOf(strs[0])*60*60);//秒
        }
        if(strs[1].compareTo("0")>0){
            seconds+=(Integer.valueOf(strs[1])*60);
        }
        if(strs[2].compareTo("0")>0){
            seconds+=Math.round(Float.valueOf(strs[2]));
        }
        return seconds;
    }

    /**
     * 转码
     */
    public static  WebUploadInfo zm( WebUploadInfo webUploadInfo) throws ParseException{
        /** p -转码视频  mp4 */
        boolean converted=false;

        // Step order matters because each step reads the previous step's output before that output
        // is deleted. Here the upload at getStorageFileFolder is normalised into the MP4 at
        // getM3u8FileFolder.
        FFMPeg ffmPeg = convertH264Mp4(webUploadInfo.getStorageFileFolder(),webUploadInfo.getM3u8FileFolder());
        if(null!=ffmPeg && TypeConvert.isNull(ffmPeg.getMsg())){
            converted=true;
        }


        if(converted){
            // The cover comes from the original upload, so it must be taken before the delete
            // below. A failed grab only leaves cover unset.
            String imagePath=new File(webUploadInfo.getStorageFileFolder()).getParent()+"/"+ JUUID.getUUID()+".jpg";//封面
            boolean flag=FFMPegUtil.getImageByVideo(webUploadInfo.getStorageFileFolder(),1,imagePath);
            if(flag){
                webUploadInfo.setCover(imagePath);
            }


            //删除原始文件
            new File(webUploadInfo.getStorageFileFolder()).delete();

            //转ts
            File tsFile=new File(new File(webUploadInfo.getM3u8FileFolder()).getParent(),webUploadInfo.getName()+".ts");
            // Remuxes the MP4 to <name>.ts in the MP4's directory; a null result means success.
            String tsResult=FFMPegUtil.convertTs(webUploadInfo.getM3u8FileFolder(),tsFile.getPath());

            if(TypeConvert.isNull(tsResult)){
                //删除原mp4
                new File(webUploadInfo.getM3u8FileFolder()).delete();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateTime.parse(ffmPeg.getTime()));
                long times=calendar.get(Calendar.HOUR) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
                // Example: a duration of 00:05:00 gives 300 s, and a 10 MB TS gives 10/2 = 5
                // segments of 300/5 = 60 s each. A file under 2 MB gives 0 segments and uses the
                // whole duration, and Math.max keeps the result at least 1 for convertHls.
                long segmentCount=(tsFile.length()/1024/1024)/2;
                long segmentTime=Math.max(1,segmentCount>0?times/segmentCount:times);//切片之间的时间
                String m3u8=FFMPegUtil.convertHls(tsFile.getPath(),webUploadInfo.getM3u8File(),(int)segmentTime);

                // The TS is deleted in both outcomes once convertHls has finished reading it.
                tsFile.delete();//删除ts文件
                if(m3u8.contains("-转换hls错误")){
                    // Error paths replace the caller's object with a new WebUploadInfo holding
                    // only the error, so its other fields, including any cover, are not returned.
                    webUploadInfo=new WebUploadInfo();//初始化对象
                    webUploadInfo.setError(m3u8.split("-转换hls错误")[0]);
                    return webUploadInfo;
                }

                String path=null;
                try {
                    // Playback path is "/cus_play?p=" plus the DES-encrypted "guidFolder/<playlist
                    // name>". If encryption throws, transcodingPath is set to null and the object
                    // is still returned as a success.
                    String  value= DesECBUtil.encryptDES(webUploadInfo.getGuidFolder()+"/"+m3u8,null);
                    path="/cus_play?p="+value;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                webUploadInfo.setTranscodingPath(path);

            }else{
                webUploadInfo=new WebUploadInfo();//初始化对象
                webUploadInfo.setError(tsResult);
                return webUploadInfo;
            }
            return webUploadInfo;
        }else{
            webUploadInfo=new WebUploadInfo();//初始化对象
            // If convertH264Mp4 left no message, a fixed text is used so the error is never empty.
            webUploadInfo.setError(TypeConvert.isNull(ffmPeg.getMsg())?"convertH264Mp4 to error":ffmPeg.getMsg());
            return webUploadInfo;
        }
    }



}
