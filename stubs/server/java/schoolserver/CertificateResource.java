package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

import static schoolserver.SchoolServer.copy;

/** Endpoints of the module CertificateResource: certificate categories, their forms, uploads and help pages. */
class CertificateResource {
    static void register(SchoolServer server) {
        server.on("CertificateResource/GetCertificateCategoryHandler", call -> {
            JSONArray categories = call.server.state().getJSONArray("CertificateCategories"), found = new JSONArray();
            for (int i = 0; i < categories.length(); i++) found.put(copy(categories.getJSONObject(i), "Category", "Icon"));
            return found;
        });
        server.on("CertificateResource/GetCertificateParamsByCategory", call -> category(call).getJSONArray("Params"));
        server.on("CertificateResource/GetCertificateHelperDoc", call -> copy(category(call), "url"));
        server.on("CertificateResource/SubmitCertificateResourceHandler", CertificateResource::submit);
        server.on("CertificateResource/GetUploadedCertificateResourceListHandler", call -> {
            JSONArray all = call.server.state().getJSONArray("Certificates"), found = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                if (item.getString("Owner").equals(call.user().getString("UserRefId"))) {
                    found.put(copy(item, "Category", "CertificateResourceRefId", "Status", "UploadDate"));
                }
            }
            return found;
        });
        server.on("CertificateResource/GetUploadedCertificateResourceContentHandler",
                call -> call.server.state().getJSONArray("Certificates").getJSONObject(index(call)).getJSONArray("Data"));
        server.on("CertificateResource/DeleteUploadedCertificateResourceContent", call -> {
            call.server.state().getJSONArray("Certificates").remove(index(call));
            return null;
        });
    }

    static JSONObject category(SchoolServer.Call call) {
        JSONObject category = call.server.find("CertificateCategories", "Category", call.body.optString("Category"));
        if (category == null) throw new SchoolServer.Fail(3001, "证书类型不存在");
        return category;
    }

    /** Checks each field against the category's form, stores the pictures and keeps their relative paths. */
    static Object submit(SchoolServer.Call call) throws Exception {
        JSONArray params = category(call).getJSONArray("Params"), data = call.body.getJSONArray("Data"), stored = new JSONArray();
        if (data.length() != params.length()) throw new SchoolServer.Fail(3002, "表单与证书类型不符");
        for (int i = 0; i < params.length(); i++) {
            JSONObject param = params.getJSONObject(i), field = data.getJSONObject(i);
            String type = param.getString("type"), value = field.optString("textValue");
            JSONArray pictures = field.optJSONArray("picturesUrl"), paths = new JSONArray();
            boolean empty = type.equals("I") ? pictures == null || pictures.length() == 0
                    : type.equals("D") ? !SchoolServer.contains(param.getJSONArray("value"), value) : value.isEmpty();
            if (empty) throw new SchoolServer.Fail(3003, "请填写" + param.getString("content"));
            for (int j = 0; pictures != null && j < pictures.length(); j++) {
                paths.put(call.server.putDataUri(pictures.getString(j), ".jpg").replaceFirst("^http://[^/]+/SchoolApps", ""));
            }
            stored.put(copy(param, "content", "type", "value").put("textValue", value).put("picturesUrl", paths));
        }
        call.server.state().getJSONArray("Certificates").put(new JSONObject().put("CertificateResourceRefId", UUID.randomUUID().toString())
                .put("Owner", call.user().getString("UserRefId")).put("Category", call.body.getString("Category"))
                .put("Status", "待审核").put("UploadDate", SchoolServer.now()).put("Data", stored));
        return null;
    }

    /** The index of the caller's certificate named by CertificateResourceRefId; an unknown one is refused. */
    static int index(SchoolServer.Call call) throws Exception {
        JSONArray all = call.server.state().getJSONArray("Certificates");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (item.getString("CertificateResourceRefId").equals(call.body.optString("CertificateResourceRefId"))
                    && item.getString("Owner").equals(call.user().getString("UserRefId"))) {
                return i;
            }
        }
        throw new SchoolServer.Fail(3004, "证书不存在");
    }
}
