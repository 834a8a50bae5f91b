package com.dranobex.android.app.response;

/**
 * A class for holding a response that refers to a file.
 */
public class BinaryFileResponse extends Response
{
    private String filename;

    /**
     * Only the name is kept; the file itself is not checked here.
     */
    public BinaryFileResponse(String _filename)
    {
        this.filename = _filename;
    }

    /**
     * Returns the filename
     *
     * @return {@link String} The filename
     */
    public String getFilename()
    {
        return filename;
    }

}
