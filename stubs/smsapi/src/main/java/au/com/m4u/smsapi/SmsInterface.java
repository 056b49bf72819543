/*
 * Stand-in for MessageMedia's SMS client library (au.com.m4u.smsapi), which no registry serves.
 * Written from its callers in this project, with only the members they call. Instead of the
 * MessageMedia gateway it uses a folder, named by the system property "smsapi.dir" (default
 * "target/sms"): sent messages are appended to outbox.txt there, one per line as
 * "time<TAB>messageId<TAB>number<TAB>text"; replies that a person writes to replies.txt there, one
 * per line as "messageId<TAB>number<TAB>text", are handed out once by checkReplies.
 */
package au.com.m4u.smsapi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class SmsInterface {

	private final List<String> messages = new ArrayList<String>();
	private String username;
	private int responseCode;
	private String responseMessage;

	public SmsInterface(int version) {
	}

	private static File folder() {
		File dir = new File(System.getProperty("smsapi.dir", "target/sms"));
		dir.mkdirs();
		return dir;
	}

	private static String oneLine(String text) {
		return text == null ? "" : text.replace('\t', ' ').replace("\r", "").replace('\n', ' ');
	}

	public void addMessage(String number, String text, long messageId, int delay, short validity,
			boolean deliveryReport) {
		messages.add(messageId + "\t" + oneLine(number) + "\t" + oneLine(text));
	}

	public void useSecureMode(boolean secure) {
	}

	public void setHttpProxy(String host, int port) {
	}

	/** Succeeds when an account is named and the folder can be written. */
	public boolean connect(String username, String password, boolean checkForReplies) {
		this.username = username;
		return username != null && username.length() > 0 && folder().canWrite();
	}

	public boolean sendMessages() {
		List<String> lines = new ArrayList<String>();
		for (String message : messages) {
			lines.add(System.currentTimeMillis() + "\t" + message);
		}
		try {
			Files.write(new File(folder(), "outbox.txt").toPath(), lines, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			responseCode = 200;
			responseMessage = "OK";
			return true;
		} catch (IOException e) {
			responseCode = 500;
			responseMessage = e.getMessage();
			return false;
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void clearMessages() {
		messages.clear();
	}

	/** The replies written since the last call; they are moved to replies.read.txt. */
	public SmsReplyList checkReplies() {
		SmsReplyList list = new SmsReplyList();
		File replies = new File(folder(), "replies.txt");
		if (username == null || !replies.isFile()) {
			return list;
		}
		try {
			long age = Math.max(0, System.currentTimeMillis() - replies.lastModified());
			List<String> lines = Files.readAllLines(replies.toPath(), StandardCharsets.UTF_8);
			for (String line : lines) {
				String[] parts = line.split("\t", 3);
				if (parts.length == 3) {
					list.add(new SmsReply(Long.parseLong(parts[0].trim()), parts[1], parts[2], age));
				}
			}
			Files.write(new File(folder(), "replies.read.txt").toPath(), lines, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			Files.delete(replies.toPath());
		} catch (IOException e) {
			return null;
		}
		return list;
	}
}
