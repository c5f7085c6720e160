/*
 * Turns JSON text from the service into the app's entity and response objects with Jackson, and
 * reads yes/no style flags as booleans. Two configured mappers and the readers built from them
 * hold the custom deserializers. Most deserializers set the parser's codec to a reader that does
 * not register their own type, read the value as a tree, and bind the plain bean fields through
 * that reader; they then fill fields by hand that arrive as nested or embedded JSON text. The
 * public helpers log Jackson failures under the "Rubio" tag and return null instead of throwing.
 */
package com.dorvatia.service;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.dorvatia.entity.Collection;
import com.dorvatia.entity.Draw;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.Operation;
import com.dorvatia.entity.PageContent;
import com.dorvatia.entity.PageContentType;
import com.dorvatia.entity.Problem;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.User;
import com.dorvatia.entity.dto.AvatarItem;
import com.dorvatia.entity.dto.AvatarSubItem;
import com.dorvatia.entity.dto.ListResult;
import com.dorvatia.entity.dto.ListResultResponse;
import com.dorvatia.entity.dto.Meta;
import com.dorvatia.entity.dto.ProfileResponse;
import com.dorvatia.entity.dto.ProfileResultRequest;
import com.dorvatia.entity.dto.ProfileResultResponse;
import com.dorvatia.entity.dto.UserInfoResponse;
import com.dorvatia.utils.RubioUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Jackson {

    private static final String DEFAULT_LANG = "es";

    /**
     * Starts as DEFAULT_LANG and is overwritten by every getNoteBook call; it is mutable static
     * state shared by all callers.
     */
    private static String LANG = DEFAULT_LANG;

    /**
     * General mapper: unknown JSON properties are ignored, dates are parsed as "yyyy-MM-dd
     * HH:mm:ss", and Boolean, ProfileResultRequest and PageContent go through the custom
     * deserializers below. This and the following fields are initialized in textual order, so this
     * mapper must stay above the readers that are built from it.
     */
    public static ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
            .registerModule(new SimpleModule()
                    .addDeserializer(Boolean.class, new Jackson.YesNoBooleanDeserializer())
                    .addDeserializer(ProfileResultRequest.class, new Jackson.ProfileResultRequestDeserializer())
                    .addDeserializer(PageContent.class, new Jackson.PageContentDeserializer())
            );

    /**
     * Mapper for the nested page content. It does not disable FAIL_ON_UNKNOWN_PROPERTIES, so
     * Jackson's default applies and unknown properties fail here. It does not register
     * PageContent, so PageContentDeserializer can bind the PageContent bean through it without
     * calling itself again.
     */
    public static ObjectMapper DEFAULT_CONTENT_MAPPER = new ObjectMapper().registerModule(
            new SimpleModule("")
                    .addDeserializer(Problem.class, new Jackson.ProblemDeserializer())
                    .addDeserializer(Draw.class, new Jackson.DrawDeserializer())
                    .addDeserializer(Boolean.class, new Jackson.YesNoBooleanDeserializer())
    );

    /**
     * Reader with no Notebook, Problem or Draw deserializer, so deserializers of those types can
     * use it as their codec and bind the bean without recursing into themselves.
     */
    public static ObjectReader DEFAULT_READER = Jackson.DEFAULT_MAPPER.reader();



    /**
     * Works on a copy, so NotebookDeserializer is added without changing DEFAULT_MAPPER or
     * DEFAULT_READER. The copy still carries the Boolean, ProfileResultRequest and PageContent
     * deserializers registered above.
     */
    public static ObjectReader NOTEBOOK_READER = Jackson.DEFAULT_MAPPER.copy()
            .registerModule(new SimpleModule()
                    .addDeserializer(Notebook.class, new Jackson.NotebookDeserializer())
            )
            .reader();

    public static ObjectReader DEFAULT_CONTENT_READER = Jackson.DEFAULT_CONTENT_MAPPER.reader();

    /**
     * Parses the whole response, takes its "info" member and binds that member through
     * NOTEBOOK_READER, so NotebookDeserializer builds the result. Returns null when parsing or
     * binding fails.
     */
    public static Notebook getNoteBook(final String json) {
        Notebook notebook = null;
        LANG = RubioUtils.getSelectedLanguage();

        InputStream input = null;
        try {
            input = new ByteArrayInputStream(json.getBytes());
            JsonNode actualObj = NOTEBOOK_READER.readTree(input);
            // If the response has no "info" member, get returns null and the call raises a
            // NullPointerException, which none of the catch blocks handle.
            notebook = NOTEBOOK_READER.readValue(actualObj.get("info").traverse(), Notebook.class);
        } catch (JsonMappingException e) {
            Log.e("Rubio", e.getMessage());
        } catch (JsonParseException e) {
            Log.e("Rubio", e.getMessage());
        } catch (IOException e) {
            Log.e("Rubio", e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return notebook;
    }

    /**
     * Parses a JSON array into AvatarItem objects. Any Jackson or I/O failure is logged and gives
     * null rather than an empty list.
     */
    public static List<AvatarItem> getAvatarItems(final String json) {
        try {

            // The anonymous TypeReference subclass keeps the generic element type, so elements are
            // bound as AvatarItem and not as plain maps.
            return DEFAULT_MAPPER.readValue(json, new TypeReference<List<AvatarItem>>() {
            });
        } catch (JsonMappingException e) {
            Log.e("Rubio", e.getMessage());
        } catch (JsonParseException e) {
            Log.e("Rubio", e.getMessage());
        } catch (IOException e) {
            Log.e("Rubio", e.getMessage());
        }
        return null;
    }

    /**
     * Works the same way as getAvatarItems, but binds each element as AvatarSubItem.
     */
    public static List<AvatarSubItem> getAvatarSubItems(final String json) {
        try {

            return DEFAULT_MAPPER.readValue(json, new TypeReference<List<AvatarSubItem>>() {
            });
        } catch (JsonMappingException e) {
            Log.e("Rubio", e.getMessage());
        } catch (JsonParseException e) {
            Log.e("Rubio", e.getMessage());
        } catch (IOException e) {
            Log.e("Rubio", e.getMessage());
        }
        return null;
    }

    /**
     * Binds a PageContent and then decodes its "content" member as an Operation, a Problem or a
     * Draw, chosen by the bound type. The chosen object also receives the page content's getSecret
     * value.
     */
    private static class PageContentDeserializer extends JsonDeserializer<PageContent> {

        public PageContentDeserializer() {
        }

        @Override
        public PageContent deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // DEFAULT_CONTENT_READER has no PageContent deserializer, so the bean binding below
            // does not come back here. It does route Problem and Draw through their own
            // deserializers.
            jp.setCodec(DEFAULT_CONTENT_READER);
            ObjectNode root = jp.readValueAsTree();
            PageContent pageContent = jp.getCodec().readValue(root.traverse(), PageContent.class);
            TreeNode content = root.get("content");
            // Any type other than operation or problem, including an unrecognized one, falls to
            // the Draw branch. A null type throws before any branch runs.
            if (pageContent.getType().equals(PageContentType.operation)) {
                pageContent.setOperation(jp.getCodec().readValue(content.traverse(), Operation.class));
                pageContent.getOperation().setSecret(pageContent.getSecret());
            } else if (pageContent.getType().equals(PageContentType.problem)) {
                pageContent.setProblem(jp.getCodec().readValue(content.traverse(), Problem.class));
                pageContent.getProblem().setSecret(pageContent.getSecret());
            } else {
                pageContent.setDraw(jp.getCodec().readValue(content.traverse(), Draw.class));
                // DrawDeserializer returns null when the draw's name is not valid object text, and
                // getDraw() is then null here.
                pageContent.getDraw().setSecret(pageContent.getSecret());
            }
            return pageContent;
        }
    }

    /**
     * Builds a UserInfoResponse from "meta" and from "info.creditos" and "info.User". A JSON null
     * root gives null instead of a response.
     */
    public static class UserInfoResponseDeserializer extends JsonDeserializer<UserInfoResponse> {

        public UserInfoResponseDeserializer() {
        }

        @Override
        public UserInfoResponse deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            jp.setCodec(DEFAULT_READER);
            ObjectNode root = jp.readValueAsTree();
            UserInfoResponse resp = null;
            if (root != null && !root.isNull()) {
                resp = new UserInfoResponse();
                resp.setMeta(jp.getCodec().readValue(root.get("meta").traverse(), Meta.class));

                JsonNode jsonNodeInfo = root.get("info");
                // asInt returns 0 when "creditos" is not a number or numeric text.
                resp.setCreditos(jsonNodeInfo.get("creditos").asInt());
                resp.setUser(jp.getCodec().readValue(jsonNodeInfo.get("User").traverse(), User.class));

            }
            return resp;
        }
    }

    /**
     * Reads "meta" and an optional "info" that may be a single object or an array. For an array,
     * only its first element is bound.
     */
    public static class ListResultDeserializer extends JsonDeserializer<ListResultResponse> {

        public ListResultDeserializer() {
        }

        @Override
        public ListResultResponse deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            jp.setCodec(DEFAULT_READER);
            ObjectNode root = jp.readValueAsTree();
            Meta meta = jp.getCodec().readValue(root.get("meta").traverse(), Meta.class);

            ListResult info = null;
            JsonNode data = root.get("info");
            if (data != null) {
                // For example, "info": [{...}, {...}] binds only the first object, "info": []
                // leaves info null, and a missing "info" also leaves it null.
                if (data.isArray()) {
                    // Array
                    if (((ArrayNode) data).size() > 0) {
                        info = jp.getCodec().readValue(((ArrayNode) data).get(0).traverse(), ListResult.class);
                    }
                } else {
                    info = jp.getCodec().readValue(data.traverse(), ListResult.class);
                }
            }

            ListResultResponse resp = new ListResultResponse();
            resp.setMeta(meta);
            resp.setInfo(info);

            return resp;

        }
    }

    /**
     * Binds "meta" and the object nested at "data.Profile". Unlike ListResultDeserializer, it does
     * not check whether these members are present.
     */
    public static class ProfileDeserializer extends JsonDeserializer<ProfileResponse> {

        public ProfileDeserializer() {
        }

        @Override
        public ProfileResponse deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            jp.setCodec(DEFAULT_READER);
            ObjectNode root = jp.readValueAsTree();
            Meta meta = jp.getCodec().readValue(root.get("meta").traverse(), Meta.class);
            Profile data = jp.getCodec().readValue(root.get("data").get("Profile").traverse(), Profile.class);

            ProfileResponse resp = new ProfileResponse();
            resp.setMeta(meta);
            resp.setProfile(data);
            return resp;
        }
    }

    /**
     * Decodes the same shape as PageContentDeserializer and wraps the resulting PageContent in a
     * ProfileResultResponse.
     */
    public static class ProfileResultResponseDeserializer extends JsonDeserializer<ProfileResultResponse> {

        public ProfileResultResponseDeserializer() {
        }

        @Override
        public ProfileResultResponse deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // The content reader binds the bean alone and routes Problem and Draw through their
            // custom deserializers, as PageContentDeserializer does.
            jp.setCodec(DEFAULT_CONTENT_READER);
            ObjectNode root = jp.readValueAsTree();
            PageContent content = jp.getCodec().readValue(root.traverse(), PageContent.class);
            TreeNode tn = root.get("content");
            // Same type dispatch as PageContentDeserializer: anything that is not an operation or
            // a problem is decoded as a Draw.
            if (content.getType().equals(PageContentType.operation)) {
                // Operation
                content.setOperation(jp.getCodec().readValue(tn.traverse(), Operation.class));
            } else if (content.getType().equals(PageContentType.problem)) {
                // Problem
                content.setProblem(jp.getCodec().readValue(tn.traverse(), Problem.class));
            } else {
                // Draw
                content.setDraw(jp.getCodec().readValue(tn.traverse(), Draw.class));
            }

            ProfileResultResponse resp = new ProfileResultResponse();
            resp.setContent(content);
            return resp;
        }
    }

    /**
     * Fills a ProfileResultRequest field by field, keeping "result", "leftover" and "subresults"
     * as raw JSON text rather than typed values.
     */
    public static class ProfileResultRequestDeserializer extends JsonDeserializer<ProfileResultRequest> {

        public ProfileResultRequestDeserializer() {
        }

        @Override
        public ProfileResultRequest deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            jp.setCodec(DEFAULT_READER);
            ProfileResultRequest info = null;

            ObjectNode root = jp.readValueAsTree();
            if (root != null && !root.isNull()) {
                info = new ProfileResultRequest();
                info.setProfile_id(root.get("profile_id").asLong());
                info.setElement_id(root.get("element_id").asLong());
                // toString gives the JSON form, so a string result "abc" is stored with its quotes
                // as "\"abc\"", and an object result is stored as its JSON text.
                info.setResult(root.get("result").toString());
                info.setState(root.get("state").asInt());
                JsonNode leftover = root.get("leftover");
                // A missing or JSON null leftover is stored as an empty string. Any other value is
                // stored as JSON text, so strings keep their quotes.
                String leftOverValue = "";
                if (leftover != null && !leftover.isNull()) {
                    leftOverValue = leftover.toString();
                }
                info.setLeftover(leftOverValue);

                JsonNode subresults = root.get("subresults");
                // Subresults can be a string or a array
                if (subresults != null && !subresults.isNull()) {
                    // Brackets are stripped and the text is split on commas. For example, [1,2,3]
                    // gives {"1","2","3"}, and ["a","b"] gives {"\"a\"","\"b\""}, with the quotes
                    // kept. A string "1,2" gives {"\"1","2\""}.
                    String subresultsStr = subresults.toString();

                    subresultsStr = subresultsStr.replace("[", "");
                    subresultsStr = subresultsStr.replace("]", "");

                    String[] subre = subresultsStr.split(",");
                    info.setSubresults(subre);
                }

            }
            return info;
        }
    }

    /**
     * Binds a Notebook while handling "name", "short_desc" and "long_desc" separately. Each of
     * them holds a JSON object, sent either as a string or embedded.
     */
    public static class NotebookDeserializer extends JsonDeserializer<Notebook> {

        public NotebookDeserializer() {
        }

        @Override
        public Notebook deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            // DEFAULT_READER has no Notebook deserializer, so the bean binding further down uses
            // Jackson's default binding rather than calling this method again.
            jp.setCodec(DEFAULT_READER);
            ObjectNode root = jp.readValueAsTree();
            // The three members are removed from the tree before binding, so the default binding
            // never sees them. They are then set by hand as normalized JSON object text.
            TreeNode textNode = root.remove("name");
            TreeNode shortDescNode = root.remove("short_desc");
            TreeNode longDescNode = root.remove("long_desc");
            try {

                // Each field may arrive either as a JSON string or as an embedded object
                JSONObject jsonObjectName;
                if (textNode instanceof TextNode) {
                    jsonObjectName = new JSONObject(((TextNode) textNode).textValue());
                } else {
                    jsonObjectName = new JSONObject(((ObjectNode) textNode).toString());
                }
                JSONObject jsonObjectShort;
                if (shortDescNode instanceof TextNode) {
                    jsonObjectShort = new JSONObject(((TextNode) shortDescNode).textValue());
                } else {
                    jsonObjectShort = new JSONObject(((ObjectNode) shortDescNode).toString());
                }

                JSONObject jsonObjectLong = longDescNode instanceof TextNode
                        ? new JSONObject(((TextNode) longDescNode).textValue())
                        : new JSONObject(((ObjectNode) longDescNode).toString());

                // Rebuilding the text through JSONObject checks that each value is a JSON object.
                // Text that is not an object throws JSONException and makes the whole notebook
                // null.
                String nameToSet = jsonObjectName.toString();
                String shortDescToSet = jsonObjectShort.toString();
                String longDescToSet = jsonObjectLong.toString();

                Notebook resp = jp.getCodec().readValue(root.traverse(), Notebook.class);

                resp.setName(nameToSet);
                resp.setShortDesc(shortDescToSet);
                resp.setLongDesc(longDescToSet);
                jp.close();
                return resp;

            } catch (JSONException exc) {
                Log.w("Rubio", "Error al parsear el JSON : " + exc.getMessage());
                return null;
            }

        }

    }

    /**
     * Builds a Problem by hand: the "image" member becomes the image, and every other member is
     * kept as raw JSON text.
     */
    private static class ProblemDeserializer extends JsonDeserializer<Problem> {

        @Override
        public Problem deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            jp.setCodec(DEFAULT_READER);
            ObjectNode root = jp.readValueAsTree();

            // The image is removed first, so it is not repeated inside the content text. A missing
            // image gives an empty string.
            JsonNode nodeImage = root.remove("image");
            String imageToSet = "";
            if (nodeImage != null) {
                imageToSet = nodeImage.asText();
            }

            Problem resp = new Problem();
            // The content is the remaining object serialized, for example {"a":1} once "image" has
            // been taken out.
            resp.setContent(root.toString());
            resp.setImage(imageToSet);

            return resp;
        }

    }

    /**
     * Binds a Draw with the default bean binding, then replaces its name with normalized JSON
     * object text.
     */
    private static class DrawDeserializer extends JsonDeserializer<Draw> {

        @Override
        public Draw deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // DEFAULT_READER has no Draw deserializer, so the bean binding below does not recurse
            // into this class.
            jp.setCodec(DEFAULT_READER);
            ObjectNode root = jp.readValueAsTree();
            JsonNode nameNode = root.get("name");
            // The name node is taken before binding, so the bean's name is overwritten afterwards.
            // A missing or JSON null name keeps whatever the binding produced.
            Draw resp = jp.getCodec().readValue(root.traverse(), Draw.class);
            try {
                if (nameNode != null && !nameNode.isNull()) {
                    // A name sent as a string holds the object text; an embedded object is its own
                    // text. Text that is not a JSON object makes the whole Draw null.
                    JSONObject jsonObject = new JSONObject(nameNode.isTextual() ? nameNode.textValue() : nameNode.toString());
                    resp.setName(jsonObject.toString());
                }
            } catch (JSONException exc) {
                Log.w("Rubio", "Error al parsear el JSON : " + exc.getMessage());
                resp = null;
            }
            return resp;
        }
    }

    /**
     * Binds a Collection and re-serializes "name" and "description", each of which must be a
     * string holding JSON object text.
     */
    public static class CollectionDeserializer extends JsonDeserializer<Collection> {

        public CollectionDeserializer() {
        }

        @Override
        public Collection deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            jp.setCodec(DEFAULT_READER);
            ObjectNode root = jp.readValueAsTree();

            TreeNode nameNode = root.get("name");
            TreeNode descNode = root.get("description");

            Collection resp;
            try {
                // Both members are cast to TextNode, so each must be a JSON string. Text that is
                // not an object throws JSONException and makes the result null.
                JSONObject jsonObjectName = new JSONObject(((TextNode) nameNode).textValue());
                JSONObject jsonObjectDesc = new JSONObject(((TextNode) descNode).textValue());
                resp = jp.getCodec().readValue(root.traverse(), Collection.class);

                resp.setName(jsonObjectName.toString());
                resp.setDescription(jsonObjectDesc.toString());

            } catch (JSONException exc) {
                Log.w("Rubio", "Error al parsear el JSON : " + exc.getMessage());
                resp = null;
            }
            return resp;
        }
    }

    /**
     * Reads flags sent as "yes"/"no", "1"/"0" or the integers 1 and 0 into Boolean. Mappers that
     * register it use it for every Boolean property.
     */
    private static class YesNoBooleanDeserializer extends JsonDeserializer<Boolean> {

        protected static final String YES = "yes";
        protected static final String NO = "no";

        @Override
        public Boolean deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            JsonToken t = jp.getCurrentToken();
            if (t.equals(JsonToken.VALUE_STRING)) {
                // Surrounding whitespace is trimmed and the letters compare case-insensitively, so
                // " YES " gives true and "No" gives false.
                String text = jp.getText().trim();
                if (YES.equalsIgnoreCase(text) || "1".equals(text)) {
                    return Boolean.TRUE;
                }
                if (NO.equalsIgnoreCase(text) || "0".equals(text)) {
                    return Boolean.FALSE;
                }
                // Any other string, such as "true" or "2", fails with a weird-string exception
                // naming Boolean.
                throw ctxt.weirdStringException(text, Boolean.class,
                        "Only \"yes\" or \"no\" values supported");
            } else if (t.equals(JsonToken.VALUE_NUMBER_INT)) {
                // Only exactly 1 gives true, so 0, 2 and -1 all give false. Integer.valueOf throws
                // NumberFormatException for integers outside the int range.
                int value = Integer.valueOf(jp.getText()).intValue();
                return value == 1 ? Boolean.TRUE : Boolean.FALSE;
            } else if (t.equals(JsonToken.VALUE_NULL)) {
                return getNullValue();
            } else {
                // JSON true and false literals, floats, arrays and objects all end here with a
                // mapping exception.
                throw ctxt.mappingException(Boolean.class);
            }
        }

        /**
         * JSON null reads as false rather than null, so a Boolean property from these mappers is
         * false when sent as null.
         */
        @Override
        public Boolean getNullValue() {
            return Boolean.FALSE;
        }
    }
}
