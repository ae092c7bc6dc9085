/*
 * Turns file transfer data into display text and icons. Byte counts become sized strings, and
 * status and abort codes become localized messages. File paths map to an extension, then a
 * FileFormat, then a drawable id. The two lookup tables are static and each is filled on first use
 * by the method that reads it. Codes and formats that aren't recognised give an empty string or
 * the generic icon.
 */
package com.torrotia.util;

import android.content.Context;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.FileTransfer;
import com.torrotia.bbmds.Picture;
import com.google.common.io.Files;

import java.text.DecimalFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility class for working with file transfers
 */
public class FileTransferUtil {
    /**
     * Picks the largest unit the size reaches, using binary steps: 2^30 for the GB format, 2^20
     * for MB and 2^10 for KB. For example, 1536 gives 1.5 in the KB format, 2048 gives 2, and
     * 1,500,000 gives 1.43 in the MB format.
     */
    public static String getConvertedFilesize(Context context, final long filesize) {
        // Each '#' digit is optional, so at most two decimals are kept and trailing zeros and a
        // bare point are dropped.
        DecimalFormat df = new DecimalFormat("#.##");
        String convertedFileSize;

        if (filesize >= 1073741824) {
            convertedFileSize = context.getString(R.string.gbFilesizeFormat, df.format(((double) filesize) / 1073741824));
        } else if (filesize >= 1048576) {
            convertedFileSize = context.getString(R.string.mbFilesizeFormat, df.format(((double) filesize) / 1048576));
        } else if (filesize >= 1024) {
            convertedFileSize = context.getString(R.string.kbFilesizeFormat, df.format(((double) filesize) / 1024));
        } else {
            // Sizes under 1024 skip the decimal pattern and pass the raw long to the byte format.
            convertedFileSize = context.getString(R.string.bFilesizeFormat, filesize);
        }

        return convertedFileSize;
    }

    /**
     * abortReason must be non-null, since the first comparison calls a method on it.
     */
    public static String getLocalizedAbortReason(Context context, String abortReason) {
        // Compares case-insensitively against a fixed list of 17 reason codes, so "declined" and
        // "DECLINED" both give the declined message; any other code gives an empty string.
        abortReason = ((abortReason.equalsIgnoreCase("GeneralFailure") ? context.getString(R.string.fileXferGeneralFailure)
                : abortReason.equalsIgnoreCase("LocalUnsupported") ? context.getString(R.string.fileXferLocalUnsupported)
                        : abortReason.equalsIgnoreCase("RemoteUnsupported") ? context.getString(R.string.fileXferRemoteUnsupported)
                                : abortReason.equalsIgnoreCase("Declined") ? context.getString(R.string.fileXferDeclined)
                                        : abortReason.equalsIgnoreCase("LocalCancel") ? context.getString(R.string.fileXferLocalCancel)
                                                : abortReason.equalsIgnoreCase("RemoteCancel") ? context.getString(R.string.fileXferRemoteCancel)
                                                        : abortReason.equalsIgnoreCase("Expired") ? context.getString(R.string.fileXferExpired)
                                                                : abortReason.equalsIgnoreCase("TooLarge") ? context.getString(R.string.fileXferTooLarge)
                                                                        : abortReason.equalsIgnoreCase("WriteError") ? context.getString(R.string.fileXferWriteError)
                                                                                : abortReason.equalsIgnoreCase("FileNotFound") ? context.getString(R.string.fileXferFileNotFound)
                                                                                        : abortReason.equalsIgnoreCase("AccessDenied") ? context
                                                                                                .getString(R.string.fileXferAccessDenied)
                                                                                                : abortReason.equalsIgnoreCase("ReadError") ? context
                                                                                                        .getString(R.string.fileXferReadError)
                                                                                                        : abortReason.equalsIgnoreCase("Timeout") ? context
                                                                                                                .getString(R.string.fileXferTimeout)
                                                                                                                : abortReason
                                                                                                                        .equalsIgnoreCase("RemoteInterrupted") ? context
                                                                                                                        .getString(R.string.fileXferRemoteInterrupted)
                                                                                                                        : abortReason.equalsIgnoreCase("TooMany") ? context
                                                                                                                                .getString(R.string.fileXferTooMany)
                                                                                                                                : abortReason
                                                                                                                                        .equalsIgnoreCase("ConversationEnded") ? context
                                                                                                                                        .getString(R.string.fileXferConversationEnded)
                                                                                                                                        : abortReason
                                                                                                                                                .equalsIgnoreCase("RemoteIdentityChanged") ? context
                                                                                                                                                .getString(R.string.fileXferRemoteIdentityChanged)
                                                                                                                                                : ""));

        return abortReason;
    }

    public static String getLocalizedFileTransferStatus(Context context, FileTransfer transfer) {
        // transfer.contentType must be non-null. The generic attachment words are kept unless one
        // of three MIME types matches: AMR audio becomes a voice note, vCard a contact card and
        // vCalendar a calendar event.
        String mimeType = transfer.contentType;
        String fileTransferTypeStrUpperCase = context.getString(R.string.generic_file_attachment);
        String fileTransferTypeStrLowerCase = context.getString(R.string.generic_file_attachment_lower_case);

        // The match is exact apart from case, so a type with extra parameters, such as a charset
        // suffix, misses and keeps the generic words.
        if (mimeType.equalsIgnoreCase("audio/amr")) {
            fileTransferTypeStrUpperCase = context.getString(R.string.generic_voice_note);
            fileTransferTypeStrLowerCase = context.getString(R.string.generic_voice_note_lower_case);
        } else if (mimeType.equalsIgnoreCase("text/x-vcard")) {
            fileTransferTypeStrUpperCase = context.getString(R.string.generic_contact_card);
            fileTransferTypeStrLowerCase = context.getString(R.string.generic_contact_card_lower_case);
        } else if (mimeType.equalsIgnoreCase("text/x-vcalendar")) {
            fileTransferTypeStrUpperCase = context.getString(R.string.generic_calendar_event);
            fileTransferTypeStrLowerCase = context.getString(R.string.generic_calendar_event_lower_case);
        }

        // Stays empty for any status other than Done, Aborted, Progressing or Request.
        String statusStr = "";

        // Incoming and outgoing use different strings; Done takes the capitalised type word and
        // Progressing the lower-case one. For example, an outgoing audio/amr transfer that is Done
        // fills status_done with the voice-note word.
        if (transfer.incoming) {
            if (transfer.status.equalsIgnoreCase("Done")) {
                statusStr = context.getString(R.string.status_done_incoming, fileTransferTypeStrUpperCase);
            } else if (transfer.status.equalsIgnoreCase("Aborted")) {
                // Aborted shows the reason text for both directions rather than a
                // direction-specific message.
                statusStr = getLocalizedAbortReason(context, transfer.abortReason);
            } else if (transfer.status.equalsIgnoreCase("Progressing")) {
                statusStr = context.getString(R.string.status_progressing_incoming, fileTransferTypeStrLowerCase);
            } else if (transfer.status.equalsIgnoreCase("Request")) {
                statusStr = context.getString(R.string.status_request_incoming);
            }
        } else {
            if (transfer.status.equalsIgnoreCase("Done")) {
                statusStr = context.getString(R.string.status_done, fileTransferTypeStrUpperCase);
            } else if (transfer.status.equalsIgnoreCase("Aborted")) {
                statusStr = getLocalizedAbortReason(context, transfer.abortReason);
            } else if (transfer.status.equalsIgnoreCase("Progressing")) {
                statusStr = context.getString(R.string.status_progressing, fileTransferTypeStrLowerCase);
            } else if (transfer.status.equalsIgnoreCase("Request")) {
                statusStr = context.getString(R.string.status_request);
            }
        }
        return statusStr;
    }

    /**
     * Same shape as the file transfer status but over picture states. Idle splits on success into
     * received or sent, or into failed. RequestHigherQuality and a failed Idle use one message for
     * both directions, and any other state gives an empty string.
     */
    public static String getLocalizedPictureTransferStatus(Context context, Picture transfer) {
        String statusStr = "";
        if (transfer.incoming) {
            if (transfer.status.equalsIgnoreCase("RequestSend")) {
                statusStr = context.getString(R.string.status_request_send_incoming);
            } else if (transfer.status.equalsIgnoreCase("RequestHigherQuality")) {
                statusStr = context.getString(R.string.status_request_higher_quality);
            } else if (transfer.status.equalsIgnoreCase("Progressing")) {
                statusStr = context.getString(R.string.status_progressing_view_image_incoming);
            } else if (transfer.status.equalsIgnoreCase("Idle")) {
                if (transfer.success) {
                    statusStr = context.getString(R.string.status_received_image);
                } else {
                    statusStr = context.getString(R.string.status_image_transfer_failed);
                }
            }
        } else {
            if (transfer.status.equalsIgnoreCase("RequestSend")) {
                statusStr = context.getString(R.string.status_request);
            } else if (transfer.status.equalsIgnoreCase("RequestHigherQuality")) {
                statusStr = context.getString(R.string.status_request_higher_quality);
            } else if (transfer.status.equalsIgnoreCase("Progressing")) {
                statusStr = context.getString(R.string.status_progressing_view_image);
            } else if (transfer.status.equalsIgnoreCase("Idle")) {
                if (transfer.success) {
                    statusStr = context.getString(R.string.status_sent_image);
                } else {
                    statusStr = context.getString(R.string.status_image_transfer_failed);
                }
            }
        }

        return statusStr;
    }

    /**
     * Unknown, Image, Text and DRM have no icon entry, so they show the generic icon; the
     * extension table never yields Unknown.
     */
    public static enum FileFormat {
        Unknown,
        Image,
        Audio,
        VoiceNote,
        Video,
        MsWord,
        MsExcel,
        MsPowerPoint,
        AdobeReader,
        Text,
        ContactCard,
        Calendar,
        DRM
    }

    /**
     * Keys are lower-case extensions without the dot; the first getTypeForFileExtension call fills
     * it.
     */
    protected static Map<String, FileFormat> sExtensionToType = new HashMap<String, FileFormat>();

    /**
     * Holds only the nine formats that have their own icon; the first
     * getFileTransferIconForFileType call fills it.
     */
    protected static EnumMap<FileFormat,Integer> sFileFormatToResource = new EnumMap<FileFormat, Integer>(FileFormat.class);

    public static int getFileTransferResourceForFileType(String filePath) {
        // A file name with no dot gives an empty extension, which the table lacks, so the lookup
        // yields null and the chain ends at the generic icon.
        FileFormat fileFormat = getTypeForFileExtension(Files.getFileExtension(filePath));
        return getFileTransferIconForFileType(fileFormat);
    }

    public static int getFileTransferIconForFileType(FileFormat fileFormat) {
        // Filling only when empty means the first caller loads all entries and later callers reuse
        // them; nothing ever clears the map.
        if (sFileFormatToResource.isEmpty()) {
            sFileFormatToResource.put(FileFormat.Audio, R.drawable.icon_ft_audio);
            sFileFormatToResource.put(FileFormat.Video, R.drawable.icon_ft_video);
            sFileFormatToResource.put(FileFormat.MsWord, R.drawable.icon_ft_docs);
            sFileFormatToResource.put(FileFormat.MsExcel, R.drawable.icon_ft_xls);
            sFileFormatToResource.put(FileFormat.MsPowerPoint, R.drawable.icon_ft_ppt);
            sFileFormatToResource.put(FileFormat.AdobeReader, R.drawable.icon_ft_pdf);
            sFileFormatToResource.put(FileFormat.Calendar, R.drawable.icon_ft_cal);
            sFileFormatToResource.put(FileFormat.ContactCard, R.drawable.icon_ft_vcard);
            sFileFormatToResource.put(FileFormat.VoiceNote, R.drawable.icon_ft_voice_note);
        }
        // A null format, as returned for an extension that isn't mapped, fails containsKey without
        // throwing and falls through to the generic icon.
        if (sFileFormatToResource.containsKey(fileFormat)) {
            return sFileFormatToResource.get(fileFormat);
        }
        return R.drawable.icon_ft_other;
    }

    public static FileFormat getTypeForFileExtension(String fileExtension) {
        if (sExtensionToType.isEmpty()) {
            sExtensionToType.put("doc", FileFormat.MsWord);
            sExtensionToType.put("docx", FileFormat.MsWord);
            sExtensionToType.put("dot", FileFormat.MsWord);
            sExtensionToType.put("rtf", FileFormat.MsWord);
            sExtensionToType.put("xls", FileFormat.MsExcel);
            sExtensionToType.put("xlsx", FileFormat.MsExcel);
            sExtensionToType.put("xlb", FileFormat.MsExcel);
            sExtensionToType.put("xlt", FileFormat.MsExcel);
            sExtensionToType.put("ppt", FileFormat.MsPowerPoint);
            sExtensionToType.put("pps", FileFormat.MsPowerPoint);
            sExtensionToType.put("pptx", FileFormat.MsPowerPoint);
            sExtensionToType.put("ppsx", FileFormat.MsPowerPoint);
            sExtensionToType.put("pdf", FileFormat.AdobeReader);
            sExtensionToType.put("bmp", FileFormat.Image);
            sExtensionToType.put("gif", FileFormat.Image);
            sExtensionToType.put("jpeg", FileFormat.Image);
            sExtensionToType.put("jpg", FileFormat.Image);
            sExtensionToType.put("png", FileFormat.Image);
            sExtensionToType.put("svg", FileFormat.Image);
            sExtensionToType.put("svgz", FileFormat.Image);
            sExtensionToType.put("tif", FileFormat.Image);
            sExtensionToType.put("tiff", FileFormat.Image);
            sExtensionToType.put("amr", FileFormat.VoiceNote);
            sExtensionToType.put("mid", FileFormat.Audio);
            sExtensionToType.put("midi", FileFormat.Audio);
            sExtensionToType.put("m3u", FileFormat.Audio);
            sExtensionToType.put("wma", FileFormat.Audio);
            sExtensionToType.put("wav", FileFormat.Audio);
            sExtensionToType.put("mp3", FileFormat.Audio);
            sExtensionToType.put("ogg", FileFormat.Audio);
            sExtensionToType.put("3gp", FileFormat.Video);
            sExtensionToType.put("3gpp", FileFormat.Video);
            sExtensionToType.put("3g2", FileFormat.Video);
            sExtensionToType.put("3gpp2", FileFormat.Video);
            sExtensionToType.put("mp4", FileFormat.Video);
            sExtensionToType.put("mpg", FileFormat.Video);
            sExtensionToType.put("mpeg", FileFormat.Video);
            sExtensionToType.put("qt", FileFormat.Video);
            sExtensionToType.put("mov", FileFormat.Video);
            sExtensionToType.put("wmv", FileFormat.Video);
            sExtensionToType.put("avi", FileFormat.Video);
            sExtensionToType.put("html", FileFormat.Text);
            sExtensionToType.put("xhtml", FileFormat.Text);
            sExtensionToType.put("txt", FileFormat.Text);
            sExtensionToType.put("xml", FileFormat.Text);
            sExtensionToType.put("wpd", FileFormat.Text);
            sExtensionToType.put("vcf", FileFormat.ContactCard);
            sExtensionToType.put("vcs", FileFormat.Calendar);
            sExtensionToType.put("dcf", FileFormat.DRM);
            sExtensionToType.put("dm", FileFormat.DRM);
            sExtensionToType.put("dr", FileFormat.DRM);
        }
        Ln.d("Ext: " + fileExtension);
        // Lower-cases the input, so "PDF" finds pdf. Returns null rather than Unknown for an
        // extension not in the table, and fileExtension must be non-null.
        return sExtensionToType.get(fileExtension.toLowerCase());
    }

}
