/*
 * Holds the metadata of one tar archive entry, such as names, ids, sizes, times and type, together
 * with its raw header bytes and its content sources. Permissions are stored inside headerBytes
 * rather than in a field of their own. setPermissions checks three octal digits and writes them
 * through encodeMode into an eight byte mode field, and getPermissions reads those same digits
 * back. Content comes from contentBytes when that array is non-empty, and otherwise from the data
 * stream. Length comes from an explicit value, or else from the size of the file at the local
 * path.
 */
package ZalroRio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * The TarEntry class represents an entry in a Tar archive.
 */
public class TarEntry extends ArchiveEntry
{
    private boolean directory;

    private boolean extended;

    private String
            linkName,
            prefix,
            mode,
            userName,
            groupName;

    private int
            userId,
            entryType,
            groupId;

    private long
            lastModified,
            size,
            offset,
            length;

    private InputStream
            dataStream;

    private boolean
            keepLeadingSlash;

    /**
     * Replaced by setPermissions with a fresh eight byte mode field, so an earlier setHeaderBytes
     * value is lost when permissions are set afterwards.
     */
    private byte[] headerBytes,
            contentBytes,
            checkSum;

    private String localPath;

    private InputStream contentStream;
    private boolean sparse;

    public void setKeepLeadingSlash(boolean old)
    {
        keepLeadingSlash = old;
    }

    public void setSparse(boolean sparse)
    {
        this.sparse = sparse;
    }

    private byte[] padding;

    public int getGroupId()
    {
        return this.groupId;
    }

    public long getSize()
    {
        return this.size;
    }

    public String getUserName()
    {
        return this.userName;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public String getFilePath()
    {
        return localPath;
    }

    public long getLength()
    {
        // A length of -1 means it has not been set; the method then uses the size of the file at
        // localPath, or returns -1 if no such file exists.
        if (length != -1L)
        {
            return length;
        } else if ((new File(localPath)).exists())
        {
            return (new File(localPath)).length();
        } else
        {
            return -1L;
        }
    }

    public String getLinkName()
    {
        return this.linkName;
    }

    public InputStream getDataStream()
    {
        return dataStream;
    }

    public String getPermissions()
    {
        return ByteArrays.toAsciiString(headerBytes, 4, 3);
    }

    public byte[] getHeaderBytes()
    {
        return headerBytes;
    }

    public String getGroupName()
    {
        return this.groupName;
    }

    public void setDirectory(boolean directory)
    {
        this.directory = directory;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    public void setFilePath(String filePath)
    {
        this.localPath = filePath;
    }

    public void setLength(long length)
    {
        this.length = length;
    }

    public void setEntryType(int entryType)
    {
        this.entryType = entryType;
        // Type 1 clears the directory flag, while 2 and 3 set it; any other value leaves the flag
        // as it was.
        if (entryType == 1)
            directory = false;
        if (entryType == 2)
            directory = true;
        if (entryType == 3)
            directory = true;
    }

    public void setLinkName(String linkName)
    {
        this.linkName = linkName;
    }

    public void setDataStream(InputStream dataStream)
    {
        this.dataStream = dataStream;
    }

    public void setPrefix(String prefix)
    {
        // Null is stored as an empty string, so the prefix is never null after this call.
        this.prefix = prefix == null ? "" : prefix;
    }

    public void setHeaderBytes(byte[] headerBytes)
    {
        this.headerBytes = headerBytes;
    }

    public void setPermissions(String perm)
    {
        // The input must give exactly three bytes, each from 48 to 55 ('0' to '7'); "644" passes,
        // while "648" or "64" throws CodecException 129.
        byte perms[] = ByteArrays.toBytes(perm);
        if (perms.length != 3)
            throw new CodecException(129, "Invalid tar permissions format. Must be three digits from 0 to 7.");

        for (int i = 0; i < 3; i++)
            if (perms[i] < 48 || perms[i] > 55)
                throw new CodecException(129, "Invalid tar permissions format. Must be three digits from 0 to 7.");

        headerBytes = encodeMode(perms);
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public void setContentBytes(byte[] contentBytes)
    {
        this.contentBytes = contentBytes;
    }

    public void setChecksum(byte[] digest)
    {
        // A null digest is ignored, so the previous checksum stays in place.
        if (digest != null)
        {
            this.checkSum = digest;
        }
    }

    /**
     * Encodes the three permission digits into an eight byte mode field.
     */
    public static byte[] encodeMode(byte accessMode[])
    {
        byte modeDigits[] = new byte[8];
        writeModeBytes(accessMode, modeDigits);
        return modeDigits;
    }

    public static void writeModeBytes(byte accessMode[], byte modeDigits[])
    {
        // The fixed lead digits plus the permissions give, for example,
        // '0','1','0','0','6','4','4' and a zero terminator for "644"; getPermissions later reads
        // the digits at indexes 4 to 6.
        modeDigits[0] = 48;
        modeDigits[1] = 49;
        modeDigits[2] = 48;
        modeDigits[3] = 48;
        modeDigits[4] = accessMode[0];
        modeDigits[5] = accessMode[1];
        modeDigits[6] = accessMode[2];
        modeDigits[7] = 0;
    }

    /**
     * Creates an empty TarEntry.
     */
    public TarEntry()
    {
        this.directory = false;
        this.extended = false;
        this.groupId = 0;
        this.userId = -1;
        this.entryType = 0;
        this.mode = "";
        this.userName = "";
        this.localPath = "";
        this.linkName = "";
        this.prefix = "";
        this.groupName = "";
        this.size = 0L;
        this.lastModified = -1L;
        this.offset = 0L;
        this.length = -1L;
        this.headerBytes = null;
        this.padding = null;
        this.dataStream = null;
        this.contentBytes = EMPTY_BYTES;
        this.contentStream = null;
        this.sparse = false;
        this.keepLeadingSlash = true;
        this.checkSum = EMPTY_BYTES;
        // Runs last, so a new entry always starts with headerBytes holding the mode field for 644.
        setPermissions("644");
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TarEntry toRet = new TarEntry();
        toRet.setGroupId(groupId);
        toRet.setMode(mode);
        toRet.setSize(size);
        toRet.setUserName(userName);
        toRet.setLastModified(lastModified);
        toRet.setFilePath(localPath);
        toRet.setLength(length);
        toRet.setDataStream(dataStream);
        toRet.setHeaderBytes(ByteArrays.copy(headerBytes));
        toRet.setGroupName(groupName);
        // setEntryType runs before setDirectory, so the copied directory flag overrides the value
        // that setEntryType derives from the type.
        toRet.setEntryType(entryType);
        toRet.setPrefix(prefix);
        toRet.setLinkName(linkName);
        toRet.setDirectory(directory);
        toRet.setContentBytes(contentBytes);
        toRet.setKeepLeadingSlash(keepLeadingSlash);
        toRet.setSparse(sparse);
        toRet.setChecksum(checkSum);
        return toRet;
    }

    InputStream openContentStream()
    {
        if (contentBytes != null && contentBytes.length > 0)
        {
            // The stream is created once and then kept, so later calls return the same, partly
            // consumed stream rather than a fresh one.
            if (contentStream == null)
                contentStream = new ByteArrayInputStream(contentBytes);

            return contentStream;
        }
        // Null or empty contentBytes fall back to the data stream, which may itself be null.
        return getDataStream();
    }

}
