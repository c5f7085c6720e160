// Stand-in for the app's REST backend (a replacement written for this project): the catalogue of
// collections, notebooks, badges, promotions and coin packs read from /catalogue on the class path.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * catalogue.json holds the listing data; notebooks/ID.json the pages of each notebook in the
 * 0.json page format; media/ the files they name.
 */
class Catalogue {

    static class Element {
        long id;
        long pageId;
        long notebookId;
        String type;
        /** Accepted answers: operation result, problem resultado per language, "1" for a draw. */
        Set<String> answers = new HashSet<String>();
    }

    static class Page {
        long id;
        int pos;
        List<Element> elements = new ArrayList<Element>();
    }

    static class Notebook {
        long id;
        String reference;
        int price;
        ObjectNode listing;
        ArrayNode pages;
        List<Page> pageList = new ArrayList<Page>();
        Set<String> media = new LinkedHashSet<String>();
        byte[] zip;
    }

    final JsonNode root;
    final Map<Long, Notebook> notebooks = new LinkedHashMap<Long, Notebook>();
    final Map<Long, Element> elements = new LinkedHashMap<Long, Element>();

    Catalogue() throws IOException {
        root = Http.MAPPER.readTree(resource("catalogue.json"));
        for (JsonNode n : root.get("notebooks")) {
            Notebook nb = new Notebook();
            nb.id = n.get("id").asLong();
            nb.reference = n.get("reference").asText();
            nb.price = n.get("price").asInt();
            nb.listing = (ObjectNode) n;
            nb.pages = (ArrayNode) Http.MAPPER.readTree(resource("notebooks/" + nb.id + ".json")).get("pages");
            addMedia(nb, n.get("image"));
            addMedia(nb, n.get("capture"));
            for (JsonNode p : nb.pages) {
                Page page = new Page();
                page.id = p.get("id").asLong();
                page.pos = p.get("pos").asInt();
                for (JsonNode e : p.get("elements")) {
                    Element el = new Element();
                    el.id = e.get("id").asLong();
                    el.pageId = page.id;
                    el.notebookId = nb.id;
                    el.type = e.get("type").asText();
                    JsonNode c = e.get("content");
                    if ("operation".equals(el.type)) {
                        el.answers.add(c.get("result").asText());
                    } else if ("problem".equals(el.type)) {
                        for (String lang : new String[]{"es", "ca", "en"}) {
                            el.answers.add(c.get(lang).get("resultado").asText());
                        }
                        addMedia(nb, c.get("image"));
                    } else {
                        el.answers.add("1");
                        addMedia(nb, c.get("image"));
                        addMedia(nb, c.get("audio"));
                    }
                    if (elements.put(el.id, el) != null) {
                        throw new IOException("element id used twice: " + el.id);
                    }
                    page.elements.add(el);
                }
                nb.pageList.add(page);
            }
            notebooks.put(nb.id, nb);
        }
    }

    static InputStream resource(String name) throws IOException {
        InputStream in = Catalogue.class.getResourceAsStream("/catalogue/" + name);
        if (in == null) {
            throw new IOException("missing catalogue resource " + name);
        }
        return in;
    }

    /**
     * Bytes of a media file, or null. Only plain file names are looked up.
     */
    static byte[] media(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".")) {
            return null;
        }
        InputStream in = Catalogue.class.getResourceAsStream("/catalogue/media/" + name);
        if (in == null) {
            return null;
        }
        try {
            return Http.readAll(in);
        } finally {
            in.close();
        }
    }

    private static void addMedia(Notebook nb, JsonNode name) {
        if (name != null && !name.asText().isEmpty()) {
            nb.media.add(name.asText());
        }
    }

    Notebook byReference(String reference) {
        for (Notebook nb : notebooks.values()) {
            if (nb.reference.equals(reference)) {
                return nb;
            }
        }
        return null;
    }

    /**
     * True when the answer the app sends matches the element's answer. '#' cells are dropped and
     * '$' is a decimal point, so "15$#" matches "15"; numbers compare by value.
     */
    static boolean isCorrect(Element el, String sent) {
        if (sent == null) {
            return false;
        }
        String given = sent.replace("#", "").replace("$", ".").trim();
        for (String answer : el.answers) {
            String expected = answer.replace("#", "").replace("$", ".").trim();
            if (expected.equals(given)) {
                return true;
            }
            try {
                if (new BigDecimal(expected).compareTo(new BigDecimal(given)) == 0) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // not numbers: only the exact text matched
            }
        }
        return false;
    }

    /**
     * A notebook as listed in collections: texts as strings holding JSON object text, bought 1/0.
     */
    ObjectNode listing(Notebook nb, boolean bought) {
        ObjectNode out = nb.listing.deepCopy();
        for (String key : new String[]{"name", "short_desc", "long_desc"}) {
            out.put(key, out.get(key).toString());
        }
        out.put("bought", bought ? 1 : 0);
        return out;
    }

    ObjectNode collection(JsonNode c, ArrayNode notebooks) {
        ObjectNode out = Http.MAPPER.createObjectNode();
        out.put("id", c.get("id").asLong());
        out.put("name", c.get("name").toString());
        out.put("description", c.get("description").toString());
        out.put("image", c.get("image").asText());
        out.set("notebooks", notebooks);
        return out;
    }

    /**
     * The package the app downloads: ID/0.json ({"info":{listing fields, pages}}) and ID/media.
     */
    synchronized byte[] zip(Notebook nb) throws IOException {
        if (nb.zip == null) {
            ObjectNode info = nb.listing.deepCopy();
            info.set("pages", nb.pages);
            ObjectNode json = Http.MAPPER.createObjectNode();
            json.set("info", info);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry(nb.id + "/0.json"));
            zip.write(Http.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(json));
            zip.closeEntry();
            for (String name : nb.media) {
                byte[] data = media(name);
                if (data == null) {
                    throw new IOException("missing media " + name);
                }
                zip.putNextEntry(new ZipEntry(nb.id + "/" + name));
                zip.write(data);
                zip.closeEntry();
            }
            zip.close();
            nb.zip = bytes.toByteArray();
        }
        return nb.zip;
    }
}
