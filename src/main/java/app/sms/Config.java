/*
 * Loads settings from a text resource of "name=value" lines and keeps them in static fields that
 * SmsSender reads. load reads the text with readText, which uses readBytes, and looks up each key
 * with getValue, getValues and split; numbers go through parseInt and parseByte. SmsSender builds
 * its URL and payload once, when its class is first initialized, so load and loadExtra must run
 * before that.
 */
package app.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class Config {
	/**
	 * Parsed from "mode" in decimal or 0x hex; 1 makes SmsSender compose its payload, and a
	 * missing or unparseable value becomes 0.
	 */
	static byte mode;
	/**
	 * Comma-separated "smsCommand" values with empty items dropped; null when the key is missing.
	 */
	public static String[] smsCommands;
	public static String smsPrefix;
	public static String smsPhoneNum;
	public static String smsMsg;
	public static String gameId;
	public static String channelId;
	/**
	 * Whole text of the extra resource; in mode 1 it is appended to the SMS payload.
	 */
	static String extraText;
	
	/**
	 * Each lookup scans the whole text again, and a null text leaves every field below null or 0.
	 */
	public static void load(String configName) {
		String text = readText(configName);
		// 以下几项读取后未被使用
		getValue(text, "addMenu");
		getValue(text, "addMenuLink");
		getValues(text, "logo");
		// logoTime such as "100,0x20" becomes {100, 32}, then each is narrowed to short, so 70000
		// turns into 4464.
		String splitChar = ",";
		String logo = getValue(text, "logoTime");
		int[] logoTimes;
		if(logo != null && !logo.equals("")) {
			String[] parts = split(logo, splitChar);
			int[] orgLogo = null;
			if(parts != null) {
			   orgLogo = new int[parts.length];

				for(int i = 0; i < parts.length; ++i) {
					orgLogo[i] = parseInt(parts[i]);
				}
			}

			logoTimes = orgLogo;
		} else {
			logoTimes = null;
		}

		short[] shortLogoTimes = null;
		if(logoTimes != null) {
			shortLogoTimes = new short[logoTimes.length];

			for(int i = 0; i < logoTimes.length; ++i) {
				shortLogoTimes[i] = (short)logoTimes[i];
			}
		}

		// The end tag is searched only from the start tag onward, so an "aboutusEnd" placed before
		// "aboutus:" is not matched.
		String endTag = "aboutusEnd";
		String startTag = "aboutus:";
		if(text != null && !text.equals("")) {
			int start1;
			int end;
			if((start1 = text.indexOf(startTag)) > -1
					&& (end = text.indexOf(endTag, start1)) > -1) {
				text.substring(start1 + startTag.length(), end);
			}
		}

		mode = parseByte(getValue(text, "mode"));
		smsCommands = getValues(text, "smsCommand");
		smsPrefix = getValue(text, "smsPrefix");
		smsPhoneNum = getValue(text, "smsPhoneNum");
		smsMsg = getValue(text, "smsMsg");
		gameId = getValue(text, "gameId");
		channelId = getValue(text, "channelId");
	}

	/**
	 * Must run before SmsSender is first used, because the payload that includes this text is
	 * built only once.
	 */
	public static void loadExtra(String extraFileName) {
		extraText = readText(extraFileName);
	}

	// 带 UTF-8 BOM 的按 UTF-8 解码,否则按 ISO8859-1
	private static String readText(String textFileName) {
		String result;
		if(textFileName != null && !textFileName.equals("")) {
			String retText = null;
			byte[] b;
			if((b = readBytes(textFileName)) == null) {
				System.out.println(textFileName + "文件不存在");
				result = null;
			} else {
				if(b.length > 3 && b[0] == -17 && b[1] == -69 && b[2] == -65) {
					try {
						retText = new String(b, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						retText = new String(b, "ISO8859-1");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				result = retText;
			}

			return result;
		} else {
			result = null;
			return result;
		}
	}

	/**
	 * The name is resolved by Config's class, so it is relative to this package unless it starts
	 * with "/". If available() reports nothing, the stream is read in 4096-byte chunks until it
	 * ends; otherwise a single read of that size is done.
	 */
	private static byte[] readBytes(String fileName) {
		byte[] retBuf = null;
		if(fileName != null && !fileName.equals("")) {
			InputStream stream = null;

			try {
				stream = (new Config()).getClass().getResourceAsStream(fileName);
				int len = 0;
				if((len = stream.available()) <= 0) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] tmpBuf = new byte[4096];

					int readLen;
					while((readLen = stream.read(tmpBuf)) != -1) {
						buffer.write(tmpBuf, 0, readLen);
					}

					retBuf = buffer.toByteArray();
				} else {
					retBuf = new byte[len];
					stream.read(retBuf);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if(stream != null) {
						stream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			return retBuf;
		} else {
			return null;
		}
	}

	/**
	 * Only "\r\n" splits lines, and the first line starting with "name=" wins. The rest of that
	 * line is returned untrimmed, so "mode=0x01" gives "0x01".
	 */
	private static String getValue(String strmsg, String name) {
		String retsms = null;
		if(strmsg != null && name != null && !strmsg.equals("") && !name.equals("")) {
			String[] lines = split(strmsg, "\r\n");

			for(int i = 0; lines != null && i < lines.length; ++i) {
				if(lines[i] != null && !lines[i].equals("") && lines[i].startsWith(name + "=")) {
					retsms = lines[i].substring((name + "=").length());
					break;
				}
			}

			return retsms;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the key is missing, because split returns null for null input.
	 */
	private static String[] getValues(String strmsg, String name) {
		return split(getValue(strmsg, name), ",");
	}

	/**
	 * Empty pieces are dropped, the array grows by one per piece, and null comes back when no
	 * piece is found. For split("a,,b,", ",") the result is {"a","b"}.
	 */
	private static String[] split(String strmsg, String s) {
		if(strmsg != null && s != null) {
			int start = 0;
			String[] retList = null;

			while(start < strmsg.length()) {
				int index = 0;
				if((index = strmsg.indexOf(s, start)) == -1) {
					if(!strmsg.substring(start).equals("")) {
						if(retList == null) {
							retList = new String[1];
						} else {
							String[] grown = new String[retList.length + 1];
							System.arraycopy(retList, 0, grown, 0, retList.length);
							retList = grown;
						}

						retList[retList.length - 1] = strmsg.substring(start);
					}
					break;
				}

				if(!strmsg.substring(start, index).equals("")) {
					if(retList == null) {
						retList = new String[1];
					} else {
						String[] grown = new String[retList.length + 1];
						System.arraycopy(retList, 0, grown, 0, retList.length);
						retList = grown;
					}

					retList[retList.length - 1] = strmsg.substring(start, index);
				}

				// Skips the whole separator, so the two-char "\r\n" is consumed at once.
				start = index + s.length();
			}

			return retList;
		} else {
			return null;
		}
	}

	/**
	 * Values must fit a signed byte; "0x7F" gives 127, but "0xFF" is out of range and is swallowed
	 * as 0.
	 */
	private static byte parseByte(String s) {
		if(s != null && !s.equals("")) {
			byte retByte = 0;

			try {
				if(!s.startsWith("0x") && !s.startsWith("0X")) {
					retByte = Byte.parseByte(s);
				} else {
					retByte = Byte.parseByte(s.substring(2), 16);
				}
			} catch (Exception e) {
			}

			return retByte;
		} else {
			return 0;
		}
	}

	/**
	 * Same rules as parseByte for int, except that failures print a stack trace before returning
	 * 0.
	 */
	private static int parseInt(String s) {
		if(s != null && !s.equals("")) {
			int retInt = 0;

			try {
				if(!s.startsWith("0x") && !s.startsWith("0X")) {
					retInt = Integer.parseInt(s);
				} else {
					retInt = Integer.parseInt(s.substring(2), 16);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return retInt;
		} else {
			return 0;
		}
	}


}
