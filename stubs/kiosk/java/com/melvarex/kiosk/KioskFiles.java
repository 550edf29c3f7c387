package com.melvarex.kiosk;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.CIDFontMapping;
import org.apache.pdfbox.pdmodel.font.FontMapper;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDCIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the kiosk web service: makes the binary files it serves, in memory, at start (plain
 * one-colour PNG images, a short WAV tone, zip archives and password-protected issue PDFs).
 */
final class KioskFiles {

    static {
        // The PDFs only use the standard 14 fonts, whose metrics PDFBox ships; this keeps PDFBox
        // from scanning (and caching in the home folder) the machine's fonts to draw them.
        FontMappers.set(new BundledFontMapper());
    }

    private KioskFiles() {
    }

    // MARK: - PNG

    /**
     * A plain one-colour RGB PNG.
     *
     * @param rgb the colour as 0xRRGGBB
     */
    static byte[] png(int width, int height, int rgb) {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(raw, new Deflater(9))) {
            for (int y = 0; y < height; y++)
                zip.write(row);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;  // bit depth
        header[9] = 2;  // colour type: RGB
        pngChunk(png, "IHDR", header);
        pngChunk(png, "IDAT", raw.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] crcBytes = new byte[4];
        putInt(crcBytes, 0, (int) crc.getValue());
        out.write(crcBytes, 0, 4);
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    // MARK: - WAV

    /**
     * A short mono 8 kHz 8-bit PCM WAV holding a soft sine tone.
     */
    static byte[] wav(double seconds, double frequency) {
        int rate = 8000;
        int samples = (int) (rate * seconds);
        byte[] wav = new byte[44 + samples];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 4);
        putIntLE(wav, 4, 36 + samples);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, wav, 8, 8);
        putIntLE(wav, 16, 16);          // fmt chunk size
        putShortLE(wav, 20, 1);         // PCM
        putShortLE(wav, 22, 1);         // mono
        putIntLE(wav, 24, rate);
        putIntLE(wav, 28, rate);        // byte rate
        putShortLE(wav, 32, 1);         // block align
        putShortLE(wav, 34, 8);         // bits per sample
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        putIntLE(wav, 40, samples);
        for (int i = 0; i < samples; i++)
            wav[44 + i] = (byte) (128 + (int) (20 * Math.sin(2 * Math.PI * frequency * i / rate)));
        return wav;
    }

    private static void putIntLE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    private static void putShortLE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
    }

    // MARK: - Zip

    /**
     * A zip archive of the given entries (entry name to content), in the map's order.
     */
    static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                // A fixed time keeps the archive bytes, and so its size, the same at every start.
                zipEntry.setTime(1_600_000_000_000L);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // MARK: - PDF

    /**
     * One page of an issue PDF: a heading and body text.
     */
    static final class PdfPage {
        final String heading;
        final String text;
        /**
         * Filled by {@link #pdf}: where the heading (first) and each paragraph of the text were
         * drawn, as {x, y, width, height} fractions of the page from its top-left corner.
         */
        final List<float[]> blockBounds = new ArrayList<>();

        PdfPage(String heading, String text) {
            this.heading = heading;
            this.text = text;
        }
    }

    /**
     * An A4 PDF, one page per entry, each with a band of the given colour at its top, protected
     * with the given user password (the owner password is a different one), AES 128.
     */
    static byte[] pdf(String documentTitle, List<PdfPage> pages, String userPassword, int rgb) {
        try (PDDocument document = new PDDocument()) {
            document.getDocumentInformation().setTitle(documentTitle);
            PDFont bold = PDType1Font.HELVETICA_BOLD;
            PDFont regular = PDType1Font.HELVETICA;
            for (PdfPage pdfPage : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                float width = page.getMediaBox().getWidth();
                float height = page.getMediaBox().getHeight();
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f);
                    content.addRect(0, height - 36, width, 36);
                    content.fill();
                    content.setNonStrokingColor(0f, 0f, 0f);
                    // y is the baseline of the next line, from the bottom of the page.
                    float y = height - 72;
                    float blockTop = y + 22;
                    for (String line : wrap(pdfPage.heading, bold, 22, width - 144)) {
                        writeLine(content, bold, 22, 72, y, line);
                        y -= 28;
                    }
                    pdfPage.blockBounds.add(bounds(72, blockTop, y + 22, width, height));
                    y -= 12;
                    for (String paragraph : pdfPage.text.split("\n")) {
                        blockTop = y + 12;
                        for (String line : wrap(paragraph, regular, 12, width - 144)) {
                            writeLine(content, regular, 12, 72, y, line);
                            y -= 16;
                        }
                        pdfPage.blockBounds.add(bounds(72, blockTop, y + 12, width, height));
                        y -= 8;
                    }
                }
            }
            AccessPermission permission = new AccessPermission();
            StandardProtectionPolicy policy = new StandardProtectionPolicy(
                    "owner-" + userPassword, userPassword, permission);
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Maps every font to PDFBox's own bundled LiberationSans (only used if something draws).
     */
    private static final class BundledFontMapper implements FontMapper {
        private TrueTypeFont font;

        private synchronized TrueTypeFont font() {
            if (font == null) {
                try {
                    font = new TTFParser().parse(PDFont.class.getResourceAsStream(
                            "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return font;
        }

        @Override
        public FontMapping<TrueTypeFont> getTrueTypeFont(String baseFont, PDFontDescriptor fontDescriptor) {
            return new FontMapping<>(font(), false);
        }

        @Override
        public FontMapping<FontBoxFont> getFontBoxFont(String baseFont, PDFontDescriptor fontDescriptor) {
            return new FontMapping<>(font(), false);
        }

        @Override
        public CIDFontMapping getCIDFont(String baseFont, PDFontDescriptor fontDescriptor,
                                         PDCIDSystemInfo cidSystemInfo) {
            return new CIDFontMapping(null, font(), false);
        }
    }

    /**
     * A block from blockTop down to blockBottom (PDF units from the page bottom), across the text
     * width, as fractions from the top-left corner.
     */
    private static float[] bounds(float left, float blockTop, float blockBottom, float width, float height) {
        return new float[]{left / width, (height - blockTop) / height, (width - 2 * left) / width,
                (blockTop - blockBottom) / height};
    }

    private static void writeLine(PDPageContentStream content, PDFont font, float size, float x, float y,
                                  String line) throws IOException {
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(x, y);
        content.showText(line);
        content.endText();
    }

    private static List<String> wrap(String text, PDFont font, float size, float maxWidth) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * size > maxWidth) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (line.length() > 0)
            lines.add(line.toString());
        return lines;
    }
}
