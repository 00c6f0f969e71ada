/*
 * Builds a nested TLV block: an outer E2 template holding five single tags (CE, C4, C5, C6, C7)
 * and two E1 templates, each pairing a C8 name with a C9 value. The first E1 carries "OS" with
 * "Android " plus the platform release, and the second carries the moduleVersion pair.
 */
package ru.landetia;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UposPingInfo {

    private static final String osTag = "OS";

    private static final String modelName = "SAMPLEPOS";

    // Application Identifier + Version
    private static final String[] moduleVersion = {"ru.samplepos.sberbankmsb", "4"};

    private static String getOsName() {
        StringBuilder os = new StringBuilder();
        os.append("Android ");
        os.append(Build.VERSION.RELEASE);
        return os.toString();
    }

    private static byte[] getTagBytes(Tag tag, byte[] value) throws IOException {
        TLV tlv = new TLV(tag, value.length, value);
        return tlv.getFullTLV();
    }

    /**
     * Wraps the TLVs of tags[i] and values[i] in one template TLV whose length is the total size
     * of its contents; the two arrays must be the same length or it throws.
     */
    private static byte[] getTemplateBytes(Tag tag, Tag[] tags, byte[][] values) throws Exception {
        ByteArrayOutputStream tmplData = new ByteArrayOutputStream();
        if (tags.length != values.length)
            throw new Exception("Tags list length not equal values list length");
        for (int i =0; i < tags.length; i ++)
            tmplData.write(new TLV(tags[i], values[i].length, values[i]).getFullTLV());
        TLV tlv = new TLV(tag, tmplData.size(), tmplData.toByteArray());
        return tlv.getFullTLV();
    }

    public static byte[] getPingInfoData() throws Exception {
        ByteArrayOutputStream tlvData = new ByteArrayOutputStream();
        tlvData.write(getTagBytes(Tag.TagCE, new byte[]{0x06}));
        // getBytes encodes these strings with the platform's default charset.
        tlvData.write(getTagBytes(Tag.TagC4, modelName.getBytes()));
        tlvData.write(getTagBytes(Tag.TagC5, "1234567890".getBytes()));
        tlvData.write(getTagBytes(Tag.TagC6, new byte[]{0x00, 0x00}));
        tlvData.write(getTagBytes(Tag.TagC7, new byte[]{0x63, 0x63, 0x63}));
        tlvData.write(getTemplateBytes(Tag.TagE1, new Tag[] {Tag.TagC8, Tag.TagC9}, new byte[][] {osTag.getBytes(), getOsName().getBytes()}));
        tlvData.write(getTemplateBytes(Tag.TagE1, new Tag[] {Tag.TagC8, Tag.TagC9}, new byte[][] {moduleVersion[0].getBytes(), moduleVersion[1].getBytes()}));
        TLV tlv = new TLV(Tag.TagE2, tlvData.size(), tlvData.toByteArray());
        return tlv.getFullTLV();
    }
}
