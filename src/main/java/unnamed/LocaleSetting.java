package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LocaleSetting
{
	public int serverIndex;
	public String countryCode;

	/**
	 * Defaults are no server selected (-1) and country code "cn".
	 */
	public LocaleSetting()
	{
		this.serverIndex = -1;
		this.countryCode = "cn";
	}

	public final void read(int serverIndex, DataInputStream input) throws IOException
	{
		this.serverIndex = serverIndex;
		this.countryCode = input.readUTF();
	}

	/**
	 * Only countryCode is written. serverIndex is not stored in the stream; the caller supplies it
	 * to read().
	 */
	public final void write(DataOutputStream out) throws IOException
	{
		out.writeUTF(this.countryCode);
	}
}
