/*
 * Runs one of several jobs chosen by taskType, casting payload to the type that job expects. The
 * jobs are: snapping an AnimatedButton's width, quitting a HandlerThread, cleaning up unfinished
 * received files, resolving the next NSD peer, answering UDP discovery probes, accepting media
 * proxy connections, refreshing MainActivity, and, for any other type, cancelling the current file
 * transfer. A payload of the wrong type fails with a ClassCastException. Any Throwable is rethrown
 * unchanged through sneakyThrow, so checked exceptions leave run unwrapped.
 */
package app.transfer2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.provider.DocumentsContract;
import android.util.Log;

import com.selvivia.src.MainActivity;

import app.async.ScheduledAction;
import app.callbacks.FileTransferQueue;
import app.media.MediaProxyServer;
import app.pairing.FileSaver;
import app.pairing.FileTransfer;
import app.pairing.NsdPeerDiscovery;
import app.pairing.UdpPeerSocket;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class TaskRunner implements Runnable {
	public final int taskType;
	public final Object payload;

	/**
	 * Accepts client sockets until the server is marked closed. closed is checked again under the
	 * sockets lock, so a connection accepted during shutdown is closed instead of registered; each
	 * kept socket goes to the executor. An accept failure ends the loop and is logged only if the
	 * server was not closed.
	 */
	private final void acceptLoop() {
		MediaProxyServer server;
		Socket clientSocket;
		server = (MediaProxyServer) payload;
		while (true) {
			if (!server.closed) {
				try {
					clientSocket = server.serverSocket.accept();
					Object sockets;
					sockets = server.sockets;
					synchronized (sockets) {
						if (server.closed) {
							clientSocket.close();
						} else {
							Set set;
							set = server.sockets;
							set.add(clientSocket);
							server.executor.execute(new ScheduledAction(server, clientSocket, 17));
						}
					}
					continue;
				} catch (Exception e) {
					if (!server.closed) {
						Log.w("RpPlayer", "System media source stopped", e);
					}
				}
			}
			break;
		}
	}

	@Override
	public final void run() {
		try {
			switch (this.taskType) {
				case 0: {
					AnimatedButton button = (AnimatedButton) this.payload;
					// Snaps the width to the current focus state without animation, and is skipped
					// if the button was detached before this posted task ran.
					if (button.isAttachedToWindow()) {
						button.animateWidth(button.hasFocus(), false);
					}
					break;
				}
				case 7:
					((HandlerThread) this.payload).quit();
					break;
				case 9: {
					// Remove leftover partial files and unfinished receive plans.
					FileTransfer transfer = (FileTransfer) this.payload;
					// listFiles returns null when the staging directory is missing or unreadable;
					// matching files are gathered before any are deleted.
					File[] files = transfer.stagingDir.listFiles();
					if (files != null) {
						ArrayList<File> partFiles = new ArrayList<>();
						for (File file : files) {
							if (file.getName().endsWith(".part")) {
								partFiles.add(file);
							}
						}
						for (File file : partFiles) {
							file.delete();
						}
					}
					FileSaver saver = FileSaver.INSTANCE;
					Context context = transfer.context;
					SharedPreferences preferences = FileSaver.getPreferences(context);
					Set emptyPlans = kotlin.collections.EmptySet.INSTANCE;
					// Each plan is a JSON object with location, name and document fields; the loop
					// walks a list copy of the stored set rather than the set itself.
					Set<String> stringSet = preferences.getStringSet("receivePlans", emptyPlans);
					for (Iterator plans = kotlin.collections.CollectionsKt.toList((Iterable) stringSet != null ? stringSet : emptyPlans).iterator(); plans.hasNext();) {
						String entry = (String) plans.next();
						try {
							JSONObject plan = new JSONObject(entry);
							Uri location = Uri.parse(plan.getString("location"));
							String name = plan.getString("name");
							// The name must carry the receiving prefix, so cleanup only targets
							// names with it; otherwise the check fails and the plan is kept.
							if (!name.startsWith(".selvivia-receiving-")) {
								throw new IllegalStateException("Check failed.");
							}
							// For a plain content location, rows whose display name starts with
							// name are deleted. For a document tree, each child whose display name
							// starts with name is deleted, and any failed delete keeps the plan.
							if (!plan.getBoolean("document")) {
								context.getContentResolver()
										.delete(location, "_display_name LIKE ?", new String[]{name + "%"});
							} else {
								Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(location,
										DocumentsContract.getDocumentId(location));
								Cursor cursor = context.getContentResolver()
										.query(childrenUri, new String[]{"document_id", "_display_name"}, null, null, null);
								if (cursor == null) {
									throw new IllegalStateException("Required value was null.");
								}
								try (Cursor children = cursor) {
									while (children.moveToNext()) {
										String displayName = children.getString(1);
										if (displayName.startsWith(name)
												&& !DocumentsContract.deleteDocument(context.getContentResolver(),
												DocumentsContract.buildDocumentUriUsingTree(location, children.getString(0)))) {
											throw new IllegalStateException("Check failed.");
										}
									}
								}
							}
							// Reached only when the cleanup above finished without an exception.
							saver.setReceivePlan(context, entry, false);
						} catch (Throwable ignored) {
							// A plan whose cleanup failed is kept for a later attempt.
						}
					}
					// Below API 29, the public Downloads, Pictures and Movies directories are also
					// scanned by path, and files with the receiving prefix are deleted.
					if (Build.VERSION.SDK_INT < 29) {
						Iterator directories = kotlin.collections.CollectionsKt.listOf(new String[]{Environment.DIRECTORY_DOWNLOADS,
								Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES}).iterator();
						while (directories.hasNext()) {
							File[] publicFiles = Environment.getExternalStoragePublicDirectory((String) directories.next())
									.listFiles();
							if (publicFiles != null) {
								ArrayList<File> receivingFiles = new ArrayList<>();
								for (File file : publicFiles) {
									if (file.getName().startsWith(".selvivia-receiving-")) {
										receivingFiles.add(file);
									}
								}
								for (File file : receivingFiles) {
									file.delete();
								}
							}
						}
					}
					break;
				}
				case 10: {
					NsdPeerDiscovery discovery = (NsdPeerDiscovery) this.payload;
					discovery.resolveNext();
					break;
				}
				case 11: {
					// Answers discovery probes until the socket is closed.
					UdpPeerSocket responder = (UdpPeerSocket) this.payload;
					// One 128-byte buffer is reused for every packet; a valid probe is 36 bytes.
					byte[] buffer = new byte[128];
					while (true) {
						DatagramSocket socket = responder.socket;
						if (socket.isClosed()) {
							return;
						}
						try {
							DatagramPacket packet = new DatagramPacket(buffer, 128);
							socket.receive(packet);
							byte[] data = packet.getData();
							int offset = packet.getOffset();
							int length = packet.getLength();
							Charset charset = kotlin.text.Charsets.UTF_8;
							String message = new String(data, offset, length, charset);
							// A probe must be exactly RP1, a space and 32 lowercase hex digits.
							// The reply is RP1, the device name, the port and the same 32 digits,
							// separated by spaces and sent back to the sender. For example, a
							// responder named Phone on port 8080 answers a probe carrying nonce N
							// with RP1 Phone 8080 N.
							Pattern pattern = Pattern.compile("RP1 [a-f0-9]{32}");
							if (pattern.matcher(message).matches()) {
								String deviceName = responder.name;
								int port = responder.port;
								String nonce = message.substring(4);
								byte[] reply = ("RP1 " + deviceName + " " + port + " " + nonce).getBytes(charset);
								socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
							}
							continue;
						} catch (Exception e) {
							if (!socket.isClosed()) {
								continue;
							}
						}
						return;
					}
				}
				case 12:
					acceptLoop();
					break;
				case 13: {
					MainActivity activity = (MainActivity) this.payload;
					// Refreshes only while there is draft text.
					if (activity.draftText.length() > 0) {
						activity.refreshState();
						activity.updateViews();
					}
					break;
				}
				default: {
					FileTransferQueue queue = (FileTransferQueue) this.payload;
					// Nothing happens without a current transfer id. The cancel command is sent
					// only if sessionKey still equals what tokenSupplier returns now: FILE_CANCEL
					// with the transfer id for an upload, and STOP with an empty object otherwise.
					// The queue is made inactive either way.
					if (queue.currentId.length() > 0) {
						if (kotlin.jvm.internal.Intrinsics.areEqual(queue.sessionKey, queue.tokenSupplier.invoke())) {
							kotlin.jvm.functions.Function2<String, JSONObject, kotlin.Unit> sendCommand;
							JSONObject object;
							String command;
							if (queue.upload) {
								sendCommand = queue.messenger;
								object = new JSONObject().put("transferId", queue.currentId);
								command = "FILE_CANCEL";
							} else {
								sendCommand = queue.messenger;
								object = new JSONObject();
								command = "STOP";
							}
							sendCommand.invoke(command, object);
						}
						queue.setActive(false);
					}
					break;
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public TaskRunner(int i, Object refThis) {
		super();
		this.taskType = i;
		this.payload = refThis;
	}

	/**
	 * Type erasure makes the cast to T unchecked, so t is thrown as is without being declared; the
	 * RuntimeException return type only lets callers write throw sneakyThrow(t).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
