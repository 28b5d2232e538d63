/*
 * Sends a file to a peer over a Channel as a small state machine driven by incoming packets.
 * sendRequest opens the shared NetState.channel to the profile's host and port and sends a 48-byte
 * header. The peer's packet starting with the 4-byte value 16777216 is echoed back and answered
 * with a descriptor carrying setting 254 and the file size (state 1). A reply starting with 1 gets
 * the file-name packet (state 2). A reply starting with 3 whose byte 13 is 1 triggers sending
 * every block, a 5-second wait, closing the channel and clearing NetState.channel and
 * App.currentTask (state 3).
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class TransferTask extends BaseTask {
	/**
	 * 0 at start, 1 after the descriptor, 2 after the name packet, 3 when done; isAborted also
	 * treats -1 as aborted.
	 */
	private int state;
	private FileSpec fileSpec;
	private int sentBlocks;
	/**
	 * Holds the start timestamp while blocks are sent, then the send duration in milliseconds,
	 * used for the speed shown by command 1.
	 */
	private long elapsedMs;
	/**
	 * Set by command 2; ends the send loop early and keeps state from reaching 3.
	 */
	private boolean stopped;

	public TransferTask(FileSpec fileSpec) {
		super(true, true);
		this.fileSpec = fileSpec;
		this.sentBlocks = 0;
		this.elapsedMs = 0L;
		this.stopped = false;
	}

	/**
	 * Handshake header
	 */
	protected final void sendRequest() {
		byte[] bt;

		// A new channel replaces the shared one; handleMessage sends on whatever NetState.channel
		// holds.
		NetState.channel = new Channel();
		// Host comes from profile value 225 as text, port from profile int 74.
		NetState.channel.connect(ByteUtil.toText(this.fileSpec.getProfile().getValue(225)) + ":" + this.fileSpec.getProfile().getInt(74));

		// Every field sits at a fixed offset in the 48 bytes, so adding a field means moving all
		// later offsets.
		ByteUtil.putByte(bt = new byte[48], 0, 255);

		ByteUtil.putInt(bt, 1, 8, false);

		// The char product is 43 * 256 = 11008.
		ByteUtil.putShort(bt, 3, '+' * '\u0100');

		// The peer id and setting 254 must be decimal numbers, or Long.parseLong throws.
		ByteUtil.putInt(bt, 5, Long.parseLong(this.fileSpec.getPeerId()), false);

		ByteUtil.putShort(bt, 9, 0);

		ByteUtil.putInt(bt, 11, NetState.channel.getId(), false);

		ByteUtil.putInt(bt, 15, Long.parseLong(Settings.getString(254)), false);

		// the channel's address goes into packet bytes 19..22
		System.arraycopy(NetState.channel.getAddress(), 0, bt, 19, 4);

		ByteUtil.putWord(bt, 23, -1442971648L);
		ByteUtil.putByte(bt, 27, 4);

		ByteUtil.putInt(bt, 28, NetState.channel.getId(), false);

		ByteUtil.putInt(bt, 32, this.fileSpec.getProfile().getInt(80), false);

		ByteUtil.putWord(bt, 36, 1342177280L);
		ByteUtil.putWord(bt, 40, 50331648L);

		ByteUtil.putWord(bt, 44, 0L);

		PrefixedPacket msg = new PrefixedPacket(bt);

		NetState.channel.send(msg);
	}

	/**
	 * @param message
	 *            packet
	 */
	protected final boolean handleMessage(Message message) {
		boolean handled = false;

		if (message instanceof PrefixedPacket) {
			byte[] data;

			// The length check keeps getInt from reading past a short packet.
			if (((data = ((PrefixedPacket) message).data).length >= 4)
					&& (ByteUtil.getInt(data, 0) == 16777216L)) {

				// put int 0x1000000;
				byte[] bt = new byte[4];

				ByteUtil.putWord(bt, 0, 16777216L);

				PrefixedPacket xc = new PrefixedPacket(bt);
				NetState.channel.send(xc);

				// Sized from the string length, so it relies on toBytes giving one byte per
				// character; for "12345" that is 25 bytes, text at 19..23 and zero at 24.
				int size = 19 + Settings.getString(254).length() + 1;

				bt = new byte[size];
				ByteUtil.putByte(bt, 0, 0);
				ByteUtil.putWord(bt, 1, 0L);
				ByteUtil.putInt(bt, 5, 1, false);
				ByteUtil.putInt(bt, 9, this.fileSpec.size, false);
				ByteUtil.putInt(bt, 13, 64, false);
				ByteUtil.putByte(bt, 17, Settings.getString(254).length() + 1);
				// NULL TERMINATION
				ByteUtil.putByte(bt, 18, 0);

				byte[] cs;
				System.arraycopy(cs = ByteUtil.toBytes(Settings.getString(254)), 0, bt,
						19, cs.length);

				ByteUtil.putByte(bt, 19 + cs.length, 0);

				PrefixedPacket wc = new PrefixedPacket(bt);
				NetState.channel.send(wc);

				this.state = 1;
				handled = true;
			} else if ((this.state == 1) && (ByteUtil.getByte(data, 0) == 1)) {
				// SEND FILE IDENTIFIER
				byte[] bt;
				// Length is name length + 20; for "a.txt" that is 25 bytes: name at 4..8, zero at
				// 9, 256 at 10, zero at 12, size at 13, zero word at 17 and 100 at 21.
				ByteUtil.putByte(bt = new byte[16 + this.fileSpec.name.length() + 1 + 3],
						0, 2);
				ByteUtil.putByte(bt, 1, 0);

				// name length with null termination
				ByteUtil.putByte(bt, 2, this.fileSpec.name.length() + 1);

				ByteUtil.putByte(bt, 3, 0);

				byte[] cs;
				System.arraycopy(cs = ByteUtil.toBytes(this.fileSpec.name), 0, bt, 4,
						cs.length);

				int i = 4 + cs.length;

				// null terminator
				ByteUtil.putByte(bt, i, 0);
				i++;

				ByteUtil.putShort(bt, i, 256);

				ByteUtil.putByte(bt, i + 2, 0);

				i += 3;

				// size
				ByteUtil.putInt(bt, i, this.fileSpec.size, false);
				i += 4;

				ByteUtil.putWord(bt, i, 0L);
				i += 4;

				ByteUtil.putInt(bt, i, 100, false);

				PrefixedPacket wc = new PrefixedPacket(bt);
				NetState.channel.send(wc);

				this.state = 2;
				handled = true;
			} else if ((this.state == 2)
					&& (ByteUtil.getByte(data, 0) == 3)
					&& (ByteUtil.getByte(data, 13) == 1)) {
				// SEND DATA
				this.elapsedMs = new Date().getTime();
				// Sends blocks 0 through size / 2048, e.g. size 5000 sends blocks 0, 1 and 2;
				// stopped is checked before each block.
				while ((this.sentBlocks <= (this.fileSpec.size / 2048))
						&& (!this.stopped)) {

					System.out.println("Continue...");

					PrefixedPacket wc = new PrefixedPacket(
							this.fileSpec.getBlock(this.sentBlocks));

					NetState.channel.send(wc);
					this.sentBlocks += 1;
				}

				this.elapsedMs = (new Date().getTime() - this.elapsedMs);

				try {
					// An interrupt only shortens the wait before the channel is closed.
					Thread.sleep(5000L);
				} catch (Exception localException) {
				}

				NetState.channel.close();

				Thread.yield();

				NetState.channel = null;
				App.currentTask = null;

				handled = true;
				// A stopped transfer stays in state 2, so isDone is false and isAborted is true.
				if (!this.stopped) {
					this.state = 3;
				}
			}
		}

		return handled;
	}

	public final int getProgress() {
		int percent = 0;
		try {
			// size >>> 11 is size / 2048; the send loop sends one block more than that.
			percent = this.sentBlocks * 100 / ((this.fileSpec.size >>> 11) + 1);
		} catch (Exception localException) {
		}
		return percent;
	}

	public final boolean isDone() {
		return this.state == 3;
	}

	public final boolean isAborted() {
		return (this.state == -1) || (this.stopped);
	}

	/**
	 * @param id
	 *            command
	 */
	public final void handleCommand(int id) {
		switch (id) {

		case 1:
			// Speed is size / elapsedMs with one decimal done in integers: size 5000 over 2000 ms
			// gives 2 and 1000 * 10 / 2000 = 5, so "2.5"; zero elapsed shows "0.0".
			Alert doneAlert = new Alert(
					Strings.get("F0"),
					Strings.get("F0")
							+ " "
							+ Strings.get("p4")
							+ " "
							+ Strings.get("_4")
							+ ".\n"
							+ Strings.get("H3")
							+ ": "
							+ (this.elapsedMs != 0L ? this.fileSpec.size
									/ this.elapsedMs
									+ "."
									+ this.fileSpec.size % this.elapsedMs * 10L
									/ this.elapsedMs : "0.0")

							+ " " + Strings.get("o1"), null, AlertType.INFO);

			// The success alert closes after 2 seconds; the failure alert keeps the default
			// timeout.
			doneAlert.setTimeout(2000);
			UiDispatcher.dispatch(20, doneAlert);

			break;

		case 3:
			Alert failAlert = new Alert(Strings.get("F0"),
					Strings.get("F0") + " " + Strings.get("p4") + " "
							+ Strings.get("12") + " " + Strings.get("_4") + "!",
					null, AlertType.WARNING);

			UiDispatcher.dispatch(20, failAlert);
			break;
		case 2:
			// Set before dispatching so the send loop stops at its next block.
			this.stopped = true;

			UiDispatcher.dispatch(19, null);
			break;
		}
	}
}
