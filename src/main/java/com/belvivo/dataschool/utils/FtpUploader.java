/*
 * Uploads a local file to an FTP server over one shared FTPClient, resuming a shorter remote copy
 * when one exists. Callers run connectAndLogin first, then uploadFile, then disconnect. uploadFile
 * sets passive binary mode and enters the remote directory chain through createRemoteDirs. It then
 * lists the target name and either returns early, resumes from the remote size, or uploads from
 * zero through resumeUpload. Remote names are converted from UTF-8 bytes to ISO-8859-1 strings
 * before each FTP call.
 */
package com.belvivo.dataschool.utils;

import android.os.Handler;
import android.os.Message;

import com.belvivo.dataschool.common.CommonActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUploader {
	private static final String TAG = FtpUploader.class.getSimpleName();

	/**
	 * Public, and the same client that uploadFile passes to the helper methods.
	 */
	public FTPClient ftpClient = new FTPClient();
	/**
	 * May be null; progress messages are then skipped.
	 */
	private Handler handler = null;
	private CommonActivity activity = null;

	/**
	 * Every FTP command and reply is echoed to System.out, with the login's user name and
	 * password masked.
	 */
	public FtpUploader(CommonActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		ftpClient.addProtocolCommandListener(new PrintCommandListener(
				new PrintWriter(System.out), true));
	}

	/**
	 * Streams local into remote from remoteSize onward and reports progress as whole percents via
	 * message what=90001. The returned result depends on completePendingCommand, which must be
	 * called after the stream is closed, and is a failure when the stream was refused or the copy
	 * stopped partway.
	 */
	public FtpResult resumeUpload(String remote, File local, FTPClient ftpClient, long remoteSize)
			throws IOException {

		OutputStream ros = null;
		RandomAccessFile raf = null;

		// The progress unit is one percent of the local length, never below 1 so the divisions
		// can't be by zero. For example, 250000 bytes gives a step of 2500 and a final value of
		// 100. For files under 200 bytes the step is 1, so the value counts bytes; 150 bytes ends
		// at 150.
		long step = Math.max(local.length() / 100, 1); // 每隔百分之几更新一次进度
		long process = 0; // 当前进度
		long uploadSize = 0;
		boolean sent = false;

		try { 
			raf = new RandomAccessFile(local, "r");
			// The restart offset makes the server write after remoteSize. If the server refuses,
			// appendFileStream gives null; the first write then throws, the exception is caught
			// below, and sent stays false.
			ftpClient.setRestartOffset(remoteSize);
			ros = ftpClient.appendFileStream(new String(remote.getBytes("UTF-8"),"iso-8859-1"));
			
			// The counter starts at the resumed position, so the first message goes out only when
			// a new unit is reached.
			if (remoteSize > 0) {
				process = remoteSize / step;
				raf.seek(remoteSize);
				uploadSize = remoteSize;
			}
			byte[] bytes = new byte[1024];
			int c;
			while ((c = raf.read(bytes)) != -1) {
				ros.write(bytes, 0, c);
				uploadSize += c;
				
				// A message is sent only when the integer unit changes, so at most one per step of
				// bytes.
				if (uploadSize / step != process) {
					process = uploadSize / step;
					System.out.println("上传进度:" + process);
					if (handler != null) {
						Message msg = Message.obtain();
						msg.what = 90001;
						msg.arg1 = (int)process;
						handler.sendMessage(msg);
					}
				}
			}
			sent = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the data stream is what ends the transfer, so it has to happen before
			// completePendingCommand reads the final reply.
			try {
				if (ros != null) {
					ros.flush();
					}
			} catch (Exception ex) {
				
			} finally {
				try {
					if (raf != null)
						raf.close();
				} catch (Exception e) {
				}
			}
			try {
				if (ros != null)
					ros.close();
			} catch (Exception e) {
			}
		}

		// If no stream was opened, the && short-circuits and completePendingCommand is not called.
		boolean result = ros != null && ftpClient.completePendingCommand() && sent;
		// A positive remoteSize means a resume was attempted, so the result uses the break-resume
		// outcomes.
		if (remoteSize > 0)
			if (result)
				return FtpResult.Upload_From_Break_Success;
			else
				return FtpResult.Upload_From_Break_Failed;
		else if (result)
			return FtpResult.Upload_New_File_Success;
		else
			return FtpResult.Upload_New_File_Failed;
	}

	public FtpResult uploadFile(String local, String remote) throws IOException {
		
		// 设置被动模式
		ftpClient.enterLocalPassiveMode();
		// 设置以二进制方式传输
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		ftpClient.setControlEncoding("UTF-8");

		String fileName = remote;
		// Only the last segment is used as the remote name, because createRemoteDirs leaves the
		// working directory at the target directory. For example, "a/b/c.mp3" is listed and
		// uploaded as "c.mp3" inside a/b. A name without a slash uses the current directory.
		if (remote.contains("/")) {
			fileName = remote.substring(remote.lastIndexOf("/") + 1);
		
			if (createRemoteDirs(remote, ftpClient) == FtpResult.Create_Directory_Fail)
				return FtpResult.Create_Directory_Fail;
		}

		FTPFile[] files = ftpClient.listFiles(new String(fileName.getBytes("UTF-8"),"iso-8859-1"));
		FtpResult flag = FtpResult.Upload_New_File_Success;
		// Exactly one listing match means a remote copy exists. Equal sizes skip the upload, and a
		// larger remote copy is reported. A smaller one is resumed from its size.
		if (files.length == 1) {
			long remoteSize = files[0].getSize(); // FTP上的文件大小
			File f = new File(local);
			long localSize = f.length(); //本地文件大小
			if (remoteSize == localSize) {
				flag = FtpResult.File_Exits;
				return flag; // 文件已经存在，直接返回
			} else if (remoteSize > localSize) {
				flag = FtpResult.Remote_Bigger_Local;
				return flag; // 文件已经存在，但是大小有问题，直接返回
			}
			// 尝试断点续传
			flag = resumeUpload(fileName, f, ftpClient, remoteSize);
			// A failed resume deletes the remote copy and retries once from zero.
			if (flag == FtpResult.Upload_From_Break_Failed) {
				if (!ftpClient.deleteFile(fileName))
					return FtpResult.Delete_Remote_Faild;
				flag = resumeUpload(fileName, f, ftpClient, 0);
			}
		} else {
			flag = resumeUpload(fileName, new File(local), ftpClient, 0);
		}
		return flag;
	}

	public FtpResult createRemoteDirs(String remoteFile, FTPClient ftpClient)
			throws IOException {
		FtpResult result = FtpResult.Create_Directory_Success;
		// The directory keeps its trailing slash; for example, "/x/y/f.amr" gives "/x/y/".
		String directory = remoteFile.substring(0,
				remoteFile.lastIndexOf("/") + 1);

		if (directory.equalsIgnoreCase("/")
				|| ftpClient.changeWorkingDirectory(new String(directory.getBytes("UTF-8"),"iso-8859-1"))) {
			// Root, or a directory that can already be entered, needs no creation and leaves the
			// client in it.
			return result; // 如果远程目录不存在，则递归创建远程服务器目录
		}
		int start = 0;
		int end = 0;
		if (directory.startsWith("/")) {
			start = 1;
			ftpClient.changeWorkingDirectory("/");
		}
		// Segments are cut from remoteFile, whose prefix is the directory, by walking the slashes.
		// Each segment is entered, or made and then entered, so the client ends inside the last
		// one.
		end = directory.indexOf("/", start);
		while (true) {
			String subDirectory = new String(remoteFile.substring(start, end).getBytes("UTF-8"),"iso-8859-1");
			if (!ftpClient.changeWorkingDirectory(subDirectory)) {
				if (ftpClient.makeDirectory(subDirectory)) {
					ftpClient.changeWorkingDirectory(subDirectory);
				} else {
					System.out.println("创建目录失败");
					result = FtpResult.Create_Directory_Fail;
					return result;
				}
			}

			start = end + 1;
			end = directory.indexOf("/", start);

			// 检查所有目录是否创建完毕
			if (end <= start) {
				break;
			}
		}
		return result;
	}

	public void disconnect() throws IOException {
		if (ftpClient.isConnected()) {
			ftpClient.disconnect();
		}
	}

	public boolean connectAndLogin(String host, int port, String username, String password) throws IOException {
		ftpClient.connect(host, port);
		ftpClient.setControlEncoding("UTF-8");
		// The reply code checked is the server greeting from connect. If the greeting is refused
		// or the login fails, the client is disconnected and false is returned.
		if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			if (ftpClient.login(username, password)) {
				return true;
			}
		}
		disconnect();
		return false;
	}
}
