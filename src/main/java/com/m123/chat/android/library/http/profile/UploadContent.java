/*
 * Uploads one content of the session user to profile/content/upload. A constructor picks what is
 * sent: a profile picture, an album picture with its album and display status, or a content type
 * given directly. One uploadContent call then sends the data through uploadSynchronousSend, either
 * a Bitmap compressed to JPEG or a raw stream with a MIME type guessed from its file name.
 * getContents reads the stored contents that the SaxContentsHandler parsed from the reply.
 */
package com.m123.chat.android.library.http.profile;

import android.graphics.Bitmap;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxContentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;

/**
 * Uploads a content of the user of the session: its profile picture, a picture of one of its
 * albums, or a sound. The reply gives the stored contents with the URL the server serves them at.
 */
public class UploadContent extends Request {
	private final static String HTTP_FUNCTION = "profile/content/upload";
	private final SaxContentsHandler saxHandler = new SaxContentsHandler();

	/**
	 * A profile picture.
	 */
	public UploadContent(String configurationId, String sessionIdentifier) {
		// Chains to the type constructor with 0, the profile picture type.
		this(configurationId, sessionIdentifier, 0);
	}

	/**
	 * A picture of the album of the given status.
	 */
	public UploadContent(String configurationId, String sessionIdentifier, Integer profileId, int albumId, int displayStatusId) {
		// Also chains with content type 0, then adds the album arguments on top of sessionId and
		// contentType.
		this(configurationId, sessionIdentifier, 0);
		addArguments("profileId", String.valueOf(profileId));
		addArguments("albumId", Integer.toString(albumId));
		addArguments("displayStatus", Integer.toString(displayStatusId));
	}

	/**
	 * A content of the given type: 0 profile picture, 2 sound.
	 */
	public UploadContent(String configurationId, String sessionIdentifier, int contentType) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		addArguments("contentType", Integer.toString(contentType));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * Sends the picture as JPEG and waits for the reply.
	 *
	 * @param index the position of the picture among those sent
	 */
	public void uploadContent(Bitmap bitmap, int index) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 out of 100 on the JPEG encoder; the whole encoded image is held in memory
		// before it is sent.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The index argument is added only on this path, so the stream overload sends no index.
		addArguments("index", Integer.toString(index));
		uploadSynchronousSend("picture.jpg", "image/jpeg", new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * Sends the stream as the file of that name and waits for the reply.
	 */
	public void uploadContent(InputStream inputStream, String filename) {
		String mimeType = URLConnection.guessContentTypeFromName(filename);
		// When the name has no known extension, guessContentTypeFromName returns null and the
		// generic binary type is used instead. For example, a name without an extension gives
		// application/octet-stream, while "photo.png" gives image/png.
		uploadSynchronousSend(filename, mimeType != null ? mimeType : "application/octet-stream", inputStream);
	}

	public List<Content> getContents() {
		return saxHandler.getContents();
	}
}
