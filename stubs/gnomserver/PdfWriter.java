/*
 * Stand-in for the app's own server, for running and testing on this machine: writes the invoice
 * .pdf that Company/CreateInvoice/<template> answers (ExportUtils.createInvoice saves the stream as
 * "<date> <booking id>.pdf"), from the posted invoice (BookingSynchEntity.getInvoiceData): a title
 * with the template and the date "d", the client's name and phone from "cf", one line per item "i"
 * (n, c, p), the discount "dc" and the total. One A4 page of Helvetica lines, plain PDF 1.4 with a
 * correct xref; WinAnsi text, so characters outside Latin-1 become "?".
 */
package gnomserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PdfWriter {

    static byte[] write(String templateId, JsonObject invoice) {
        String d = text(invoice.get("d"));
        String date = d.length() == 8 ? d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6) : d;
        StringBuilder client = new StringBuilder("Client:");
        JsonElement cf = invoice.get("cf");
        // client fields are keyed "<id>_<type>" with "-" as "_": name -1001, phone -1002
        for (String type : new String[]{"__1001", "__1002"}) {
            if (cf == null || !cf.isJsonObject()) break;
            for (Map.Entry<String, JsonElement> e : cf.getAsJsonObject().entrySet()) {
                if (e.getKey().endsWith(type) && e.getValue().isJsonObject())
                    client.append(' ').append(text(e.getValue().getAsJsonObject().get("v")));
            }
        }
        List<String> lines = new ArrayList<>();
        lines.add(client.toString());
        double total = 0;
        if (invoice.has("i") && invoice.get("i").isJsonArray()) {
            for (JsonElement e : invoice.getAsJsonArray("i")) {
                JsonObject item = e.getAsJsonObject();
                double count = number(item.get("c")), price = number(item.get("p"));
                total += count * price;
                lines.add(text(item.get("n")) + "  " + amount(count) + " \u00d7 " + amount(price) + " = " + amount(count * price));
            }
        }
        double discount = number(invoice.get("dc"));
        if (discount > 0) lines.add("Discount: " + amount(discount));
        lines.add("Total: " + amount(total - discount));

        StringBuilder page = new StringBuilder("BT /F1 16 Tf 50 790 Td 22 TL\n");
        page.append(literal("Invoice" + (templateId.isEmpty() ? "" : " #" + templateId) + "  " + date))
                .append(" Tj T* /F1 12 Tf 16 TL\n");
        for (String line : lines) page.append(literal(line)).append(" Tj T*\n");
        page.append("ET\n");
        byte[] content = page.toString().getBytes(StandardCharsets.ISO_8859_1);

        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.length + " >>\nstream\n" + new String(content, StandardCharsets.ISO_8859_1) + "endstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", out.size()));
            put(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        put(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    /** A PDF string "(...)": \, ( and ) escaped, characters outside Latin-1 as "?". */
    private static String literal(String s) {
        StringBuilder sb = new StringBuilder("(");
        for (char ch : s.toCharArray()) {
            if (ch == '\\' || ch == '(' || ch == ')') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(' ');
            else sb.append(ch < 0x7f || (ch >= 0xa0 && ch <= 0xff) ? ch : '?');
        }
        return sb.append(')').toString();
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double number(JsonElement e) {
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
    }

    /** 1000.0 -> "1000", 12.5 -> "12.50". */
    private static String amount(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
    }
}
