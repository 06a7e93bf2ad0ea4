/*
 * Bean that Gson writes and reads through its private fields by name. Renaming name, number or
 * contactId would make lists saved earlier load with that field null.
 */
package com.zenrelix.call.recorder.callsbox;

/**
 * A recently picked contact, kept as JSON (Gson) in AppSettings; the field names fix the saved
 * format.
 */
public class SuggestedContact {
    private String name;
    private String number;
    private String contactId;

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * The avatar loader resolves a contact id to its photo, so the id is the photo key.
     */
    public String getPhotoUri() {
        return contactId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }
}
