package application.records;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The highscore table as one record: int n, then n times (UTF nickname, int points). The arrays
 * are kept by reference, so the screens that share them see every change.
 */
public class RMSHighscores {

    public String[] nicknames;
    public int[] points;

    public RMSHighscores() {
    }

    public RMSHighscores(String[] nicknames, int[] points) {
        this.nicknames = nicknames;
        this.points = points;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(points.length);
        for (int i = 0; i < points.length; i++) {
            out.writeUTF(nicknames[i]);
            out.writeInt(points[i]);
        }
        out.close();
        return bytes.toByteArray();
    }

    public void fromBytes(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int n = in.readInt();
        nicknames = new String[n];
        points = new int[n];
        for (int i = 0; i < n; i++) {
            nicknames[i] = in.readUTF();
            points[i] = in.readInt();
        }
        in.close();
    }
}
