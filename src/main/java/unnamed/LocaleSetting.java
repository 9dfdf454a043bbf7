package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LocaleSetting
{
	public int recordId;
	public String language;

	/**
	 * Defaults are no record (-1) and language "cn".
	 */
	public LocaleSetting()
	{
		this.recordId = -1;
		this.language = "cn";
	}

	public final void read(int recordId, DataInputStream input) throws IOException
	{
		this.recordId = recordId;
		this.language = input.readUTF();
	}

	/**
	 * Only language is written. recordId is not stored in the stream; the caller supplies it
	 * to read().
	 */
	public final void write(DataOutputStream out) throws IOException
	{
		out.writeUTF(this.language);
	}
}
