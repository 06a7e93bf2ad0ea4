/*
 * Lets Universal Image Loader fetch contact photos: image URIs that have no built-in handler reach
 * getStreamFromOtherSource, which reads them as contact ids.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class ContactPhotoLoader extends BaseImageDownloader {
    Context context;

    public ContactPhotoLoader(Context context) {
        super(context);
        this.context = context;
    }

    // Fetch the picture using android contacts API
    @Override
    protected InputStream getStreamFromOtherSource(String contactId, Object data) throws IOException {

        Uri contactMediaUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
        return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactMediaUri);
    }
}
