/*
 * Reads, writes and deletes files in the app's private storage, and encodes tagged entries as
 * encrypted Base64 lines. Each public static method delegates to the single static Store instance.
 * writeFileAt appends a newline after every write, and decodeEntries splits on that newline.
 * Entries written one per call from encodeEntry can therefore be read back together through
 * readStoredBytes and decodeEntries.
 */
package com.tm.consent;

import android.content.Context;
import android.util.Base64;

import com.tm.diagnostics.ReportEncoder;
import com.tm.monitoring.Monitor;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utilities to store data in internal storage.
 */
public class StoredFiles {

	/**
	 * reads and deletes file from default location
	 */
	public static byte[] readStoredFile(String filename) {
		return store.readPrivateFile(filename);
	}
	
	public static byte[] encodeEntry(byte[] tag, byte[] data) {
		return store.encodeEntry(tag, data);
	}
	
	public static HashMap<String, ByteArrayOutputStream> decodeEntries(byte[] data) {
		return store.decodeEntries(data);
	}
	
	public static void writeStoredFile(byte[] data, String filename) {
		store.writeFile(data, filename);
	}

	public static void writeStoredFileAt(Context context, byte[] data, String filename, int mode) {
		store.writeFileAt(context, data, filename, mode);
	}

	/**
	 * reads file
	 */
	public static byte[] readStoredBytes(String filename) {
		return store.readFile(filename);
	}

	public static byte[] readFromContext(Context context, String filename) {
		return store.readFileFrom(context, filename);
	}

	public static byte[] readStream(InputStream in) {
		return store.readStream(in);
	}
	
	public static boolean isStoredFileEmpty(String filename) {
		return store.isFileEmpty(filename);
	}

	static Store store = new Store();
	
	static class Store {
		
		public byte[] readPrivateFile(String filename) {
			Context context = Monitor.getContext();
			return readAndDelete(context, filename);
		}

		/**
		 * The file is deleted even when reading fails and null is returned, so its content is gone
		 * either way.
		 */
		public byte[] readAndDelete(Context context, String filename) {
			byte[] data = readFileFrom(context, filename);
			context.deleteFile(filename);
			return data;
		}
		
		/**
		 * Builds tag;data before encryption, so tags must not contain ';' because decodeEntries
		 * splits at the first one. Returns null when encryption fails.
		 */
		public byte[] encodeEntry(byte[] tag, byte[] data) {
			byte[] message = new byte[tag.length+data.length+1];
			System.arraycopy(tag, 0, message, 0, tag.length);
			message[tag.length] = ';';
			System.arraycopy(data, 0, message, tag.length+1, data.length);
			
			try {
				message = Base64.encode(ReportEncoder.encryptWithKey(message, false), Base64.NO_WRAP);
			} catch (Exception e) {
				Monitor.logError(e);
				message = null;
			}
			return message; 
		}
		
		public HashMap<String, ByteArrayOutputStream> decodeEntries(byte[] stream) {
			int len = stream.length;
			int idx = Converters.ByteArrays.indexOfByte(stream, 0, (byte) '\n');
			int last = 0;
			ArrayList<byte[]> decoded = new ArrayList<byte[]>();
			// Each entry ends at a newline: bytes after the last newline are ignored, and the loop
			// stops if a newline sits at index 0. A line that fails Base64 decoding or decryption
			// is logged and skipped.
			while(idx > 0 && last < len) {
				byte[] message = new byte[idx-last];
				System.arraycopy(stream, last, message, 0, message.length);
				try {
					message = ReportEncoder.decryptWithKey(Base64.decode(message, Base64.NO_WRAP));
					decoded.add(message);
				} catch (Exception e) {
					Monitor.logError(e);
				}

				last = idx+1;
				idx = Converters.ByteArrays.indexOfByte(stream, last, (byte) '\n');
			}

			if (!decoded.isEmpty()) {
				HashMap<String, ByteArrayOutputStream> result = new HashMap<String, ByteArrayOutputStream>();
				for (byte[] message: decoded) {
					idx = Converters.ByteArrays.indexOfByte(message, 0, (byte) ';');
					// Lines with an empty tag, such as ;x, or with empty data, such as a;, are
					// skipped.
					if (idx <= 0 || idx + 1 >= message.length) continue;

					String tag = new String(message, 0, idx);
					int dataLen = message.length - idx - 1;
					// Lines that share a tag are concatenated in file order, so a;PQ followed by
					// a;R yields PQR for tag a.
					ByteArrayOutputStream data = result.get(tag);
					if (data == null) {
						data = new ByteArrayOutputStream();
						result.put(tag, data);
					}
					try {
						data.write(message, idx+1, dataLen);
					} catch (Exception e) {
						Monitor.logError(e);
					} finally {
						DataCodec.closeQuietly(data);
					}
				}
				return result;
			}
			// Returns null, not an empty map, when no line decoded.
			return null;
		}

		public void writeFile(byte[] data, String filename) {
			// MODE_APPEND adds a line to the existing file instead of replacing it.
			writeFileSized(data, filename, Context.MODE_APPEND);
		}

		public void writeFileSized(byte[] data, String filename, int mode) {
			Context context = Monitor.getContext();
			writeFileAt(context, data, filename, mode);
		}
		
		/**
		 * Synchronized on the Store, so two writes through this method cannot interleave an entry
		 * with its trailing newline; failures are logged, not thrown.
		 */
		public synchronized void writeFileAt(Context context, byte[] data, String filename, int mode) {
			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(filename, mode);
				fos.write(data);
				fos.write('\n');
				fos.flush();
			} catch (Exception e) {
				Monitor.logError(e);
			} finally {
				DataCodec.closeQuietly(fos);
			}
		}

		public byte[] readFile(String filename) {
			Context context = Monitor.getContext();
			return readFileFrom(context, filename);
		}

		public byte[] readFileFrom(Context context, String filename) {
			byte[] data = null;
			try {
				if (context.getFileStreamPath(filename).exists()) {
					data = readStream(context.openFileInput(filename));
				}
			} catch (Exception e) {
				Monitor.logError(e);
			}
			return data;
		}
		

		public byte[] readStream(InputStream in) {
			if (in == null) return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			try {
				int len = in.read(buffer);
				// Reads until read returns zero or -1; an IOException yields null rather than
				// partial data.
				while (len > 0) {
					out.write(buffer, 0, len);
					len = in.read(buffer);
				}
				out.flush();
				return out.toByteArray();
			} catch (IOException e) {
				// ignored
			} finally {
				DataCodec.closeQuietly(in);
				DataCodec.closeQuietly(out);
			}
			
			return null;
		}
		

		public boolean isFileEmpty(String filename) {
			Context context = Monitor.getContext();
			return isEmptyIn(context, filename);
		}

		public boolean isEmptyIn(Context context, String filename) {
			byte[] data = readFileFrom(context, filename);
			// A missing or unreadable file counts as empty.
			return data == null || data.length == 0;
		}
	}
}
