/*
 * Holds one saved form instance: its data file and parsed JSON, together with the title, number,
 * description and status that FormInstanceDatabase computes when it creates these objects.
 */
package com.lanleria.trawler.forms;

import org.json.JSONObject;

import com.lanleria.trawler.forms2.FormDataFile;

public class FormInstance {
    private FormDataFile file;
    private JSONObject json;
    private String title;
    private String formNumber;
    public boolean isNew;
    private String extraInfo;
    private String status;

    public FormInstance(FormDataFile formFile, JSONObject jsonData, String title, String formNumber, boolean isNumberDefault, String extraInfo, String status)
    {
        this.file = formFile;
        this.json = jsonData;
        this.title = title;
        this.formNumber = formNumber;
        // isNumberDefault is stored as isNew. Whether the file was just created is kept on the
        // file (FormDataFile.finished), which openForm sets.
        this.isNew = isNumberDefault;
        this.extraInfo = extraInfo;
        this.status = status;
    }

    public FormDataFile getFile()
    {
        return file;
    }
    public String getFormNumber()
    {
        return formNumber;
    }
    public String getStatus()
    {
        return status;
    }
    public String getTitle() {
        return title;
    }
    public boolean isSubmitted()
    {
        // Case is ignored, so "Submitted" and "SUBMITTED" both count. status must not be null
        // here.
        boolean isSubmitted = status.equalsIgnoreCase("submitted");
        return isSubmitted;
    }
}
