/*
 * Stand-in for the MACH peripheral (a device, not rebuilt here), at the far end of the
 * USB-serial adapter stand-in. It keeps every buffer it gets and answers each request (a
 * multi-frame request after its last, 0xAD 0xDE, frame) with what its caller gave it for that
 * CID and opcode: a frame 0xAD 0xDE, CID, status, length low byte first, payload. Without such an
 * answer it gives status 0 and no payload. The packets of a multi-packet answer (0xED 0xFE, the
 * last 0xAD 0xDE) leave PACKET_GAP_MS apart.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MachPeripheral {

	/** Far enough apart that the driver's 100 ms checks take each packet. */
	public static final long PACKET_GAP_MS = 300;

	private static volatile MachPeripheral attached;

	private final boolean prolificAdapter;
	private volatile boolean prolificDriverFails;
	private final Map<Integer, List<byte[]>> answers = new HashMap<>();
	private final List<byte[]> received = new ArrayList<>();

	private MachPeripheral(boolean prolificAdapter) {
		this.prolificAdapter = prolificAdapter;
	}

	/** Attaches the peripheral behind an FTDI adapter. */
	public static MachPeripheral attach() {
		return attach(false);
	}

	public static MachPeripheral attach(boolean prolificAdapter) {
		attached = new MachPeripheral(prolificAdapter);
		return attached;
	}

	public static MachPeripheral attached() {
		return attached;
	}

	public void detach() {
		if (attached == this)
			attached = null;
	}

	public boolean onProlificAdapter() {
		return prolificAdapter;
	}

	/** The Prolific driver cannot open this adapter (a chip it does not support). */
	public MachPeripheral failProlificDriver() {
		prolificDriverFails = true;
		return this;
	}

	public boolean prolificDriverFails() {
		return prolificDriverFails;
	}

	/** Answers the request (cid, opcode) with one frame of this status and payload. */
	public synchronized MachPeripheral answer(int cid, int opcode, int status, byte... payload) {
		answers.put(key(cid, opcode), List.of(frame(true, cid, status, payload)));
		return this;
	}

	/** Answers the request (cid, opcode) with one packet, status 0, for each payload. */
	public synchronized MachPeripheral answerPackets(int cid, int opcode, byte[]... payloads) {
		List<byte[]> packets = new ArrayList<>();
		for (int i = 0; i < payloads.length; i++)
			packets.add(frame(i == payloads.length - 1, cid, 0, payloads[i]));
		answers.put(key(cid, opcode), packets);
		return this;
	}

	/** Leaves the request (cid, opcode) unanswered. */
	public synchronized MachPeripheral silent(int cid, int opcode) {
		answers.put(key(cid, opcode), List.of());
		return this;
	}

	public synchronized List<byte[]> received() {
		return new ArrayList<>(received);
	}

	/** The text of the last text or file print (CID 0x01, opcode 0x03 or 0x05), as the printer got it. */
	public synchronized String printed() {
		StringBuilder text = new StringBuilder();
		boolean requestEnded = true;
		for (byte[] frame : received) {
			if (frame[2] != 0x01 || (frame[3] != 0x03 && frame[3] != 0x05))
				continue;
			if (requestEnded)
				text.setLength(0);
			// every frame gives the whole text length plus 8; the text starts at byte 14
			int length = ((frame[4] & 0xFF) | (frame[5] & 0xFF) << 8) - 8;
			for (int k = 14; k < frame.length && text.length() < length; k++)
				text.append((char) (frame[k] & 0xFF));
			requestEnded = frame[0] == (byte) 0xAD;
		}
		return text.toString();
	}

	/** Takes one buffer from the adapter and gives the frames that answer it, if any. */
	public synchronized List<byte[]> receive(byte[] buffer) {
		received.add(buffer);
		if (buffer.length < 6 || buffer[0] != (byte) 0xAD || buffer[1] != (byte) 0xDE)
			return Collections.emptyList();
		List<byte[]> answer = answers.get(key(buffer[2], buffer[3]));
		return answer != null ? answer : List.of(frame(true, buffer[2], 0));
	}

	private static int key(int cid, int opcode) {
		return (cid & 0xFF) << 8 | (opcode & 0xFF);
	}

	private static byte[] frame(boolean last, int cid, int status, byte... payload) {
		byte[] frame = new byte[6 + payload.length];
		frame[0] = (byte) (last ? 0xAD : 0xED);
		frame[1] = (byte) (last ? 0xDE : 0xFE);
		frame[2] = (byte) cid;
		frame[3] = (byte) status;
		frame[4] = (byte) payload.length;
		frame[5] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, frame, 6, payload.length);
		return frame;
	}
}
