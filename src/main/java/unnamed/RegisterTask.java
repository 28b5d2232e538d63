/*
 * Builds one registration request from a table of string fields, sends it through NetState and
 * tracks the reply. handleMessage counts a reply accepted when it has code 2010, starts with 3135
 * and its next byte is 10; other bytes after 3135 count as failures. isDone becomes true after one
 * accepted reply, and isAborted after a failure or 5 seconds after sending. lastSent is set only
 * by sendRequest, so isAborted needs sendRequest to have run first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Date;

public final class RegisterTask extends BaseTask {

	/**
	 * Replaced by the constructor's array, which must hold at least 38 entries because indices up
	 * to 37 are read.
	 */
	private String[] fields = new String[41];

	private Date lastSent;

	private int responseCount;
	private int failCount;

	/**
	 * @param fields
	 *            field table
	 */
	public RegisterTask(String[] fields) {
		super(false, true);
		this.fields = fields;
	}

	/**
	 * Registration
	 */
	protected final synchronized void sendRequest() {
		ByteArrayOutputStream child;
		// The body starts with type value 3130; each field follows with its own tag.
		ByteUtil.writeValue(child = new ByteArrayOutputStream(), 3130, false);

		ByteUtil.writeField(340, child, this.fields[1], false);

		ByteUtil.writeField(320, child, this.fields[36], false);

		ByteUtil.writeField(330, child, this.fields[37], false);

		ByteUtil.writeField(400, child, this.fields[4], false);

		// Tag 350 is written only for a non-empty value.
		if ((this.fields[3] != null) && (this.fields[3].length() != 0)) {
			ByteUtil.writeField(350, child, this.fields[3], false);
		}

		String[] as;

		// A value "a.b.c" is written after tag 570 and 6 as c, b, a; a part that is not a number
		// makes Integer.parseInt throw, and any other count of parts leaves the block out.
		if ((this.fields[13] != null)
				&& ((as = ByteUtil.split(this.fields[13], '.')).length == 3)) {
			ByteUtil.writeValue(child, 570, false);
			ByteUtil.writeValue(child, 6, false);
			ByteUtil.writeValue(child, Integer.parseInt(as[2]), false);
			ByteUtil.writeValue(child, Integer.parseInt(as[1]), false);
			ByteUtil.writeValue(child, Integer.parseInt(as[0]), false);
		}

		ByteUtil.writeValue(child, 380, false);
		ByteUtil.writeValue(child, 1, false);

		// fields[11] goes in as raw bytes after tag 380 and 1, with no field header of its own.
		ByteUtil.writeRaw(child, ByteUtil.toBytes(this.fields[11]));

		Request req = new Request(Settings.getString(254), 2000, new byte[0],
				child.toByteArray());

		NetState.send(req);
		// Start time for the 5-second limit in isAborted.
		this.lastSent = new Date();
	}

	/**
	 * @param message
	 *            response
	 */
	protected final synchronized boolean handleMessage(Message message) {
		boolean handled = false;

		if (message instanceof Response) {
			Response response = (Response) message;
			// Responses with any other code are left for other handlers.
			if (response.code != 2010)
				return false;

			DataInputStream in = ByteUtil
					.openStream(response.getBody());
			try {
				// A read error is swallowed, so a broken body is neither counted nor handled.
				switch (ByteUtil.readValue(in)) {
				case 3135:

					if (in.readByte() == 10) {
						handled = true;
						this.responseCount += 1;
					} else
						this.failCount += 1;
					break;
				}
			} catch (Exception localException) {
			}
		}
		return handled;
	}

	public final synchronized boolean isDone() {
		return this.responseCount >= 1;
	}

	public final synchronized boolean isAborted() {
		return ((this.lastSent.getTime() + 5000L < System.currentTimeMillis()) || (this.failCount > 0));
	}

	public final int getProgress() {
		return this.responseCount > 0 ? 100 : 0;
	}

	/**
	 * @param id
	 *            command
	 */
	public final void handleCommand(int id) {
		// Only command 1 is acted on.
		switch (id) {

		case 1:
			UiDispatcher.dispatch(19, null);

			break;
		}
	}
}
