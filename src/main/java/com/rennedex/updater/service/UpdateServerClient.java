package com.rennedex.updater.service;

import com.rennedex.updater.AppConstants;
import com.rennedex.updater.model.PackServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the current pack description from the update server and opens the pack download.
 */
public final class UpdateServerClient
{
    private final String baseUrl;

    /**
     * The system property crunchyupdater.updateBaseUrl, when set, points the client at another server. Like the
     * constant, it keeps its trailing slash, because file names are joined onto it.
     */
    public UpdateServerClient()
    {
        this.baseUrl = System.getProperty("crunchyupdater.updateBaseUrl", AppConstants.UPDATE_BASE_URL);
    }

    public PackServerInfo fetchCurrentPackInfo() throws IOException
    {
        String version = readText(AppConstants.CURRENT_VERSION_FILE);
        String packageFileName = readText(AppConstants.CURRENT_PACKAGE_FILE);

        // The size comes from Content-Length alone, so -1 means the server did not give one.
        HttpURLConnection connection = openConnection(packageFileName, "HEAD");
        try
        {
            return new PackServerInfo(version, packageFileName, connection.getContentLengthLong());
        }
        finally
        {
            connection.disconnect();
        }
    }

    public InputStream openPackageStream(String packageFileName) throws IOException
    {
        return openConnection(packageFileName, "GET").getInputStream();
    }

    private String readText(String fileName) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = openConnection(fileName, "GET").getInputStream();
        try
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) >= 0)
            {
                outputStream.write(buffer, 0, read);
            }
        }
        finally
        {
            inputStream.close();
        }

        return new String(outputStream.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    private HttpURLConnection openConnection(String fileName, String requestMethod) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + fileName).openConnection();
        connection.setRequestMethod(requestMethod);
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode > 299)
        {
            connection.disconnect();
            throw new IOException("The update server answered HTTP " + responseCode + " for " + fileName + ".");
        }

        return connection;
    }
}
