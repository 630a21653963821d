package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static schoolserver.SchoolServer.copy;

/** Endpoints of the module TeacherDocument: each teacher's cloud folders and files. */
class TeacherDocument {
    static final String FOLDER = "文件夹";

    static void register(SchoolServer server) throws Exception {
        JSONArray docs = server.state().getJSONArray("TeacherDocuments");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            if (doc.has("Text")) {
                doc.put("DocumentPath", server.putFile(doc.getString("RefId"), doc.getString("Text").getBytes(StandardCharsets.UTF_8)));
            }
        }
        server.on("TeacherDocument/GetTeacherDocumentDocsHandler", TeacherDocument::list);
        server.on("TeacherDocument/NewTeacherDocumentDocsHandler", TeacherDocument::newFolder);
        server.on("TeacherDocument/FilesUploadHandler", call -> {
            JSONArray files = call.body.optJSONArray("Document");
            if (files == null || files.length() == 0) throw new SchoolServer.Fail(1301, "请选择要上传的文件");
            for (int i = 0; i < files.length(); i++) upload(call, files.getJSONObject(i));
            return null;
        });
        server.on("TeacherDocument/FileUploadHandler", call -> upload(call, call.body));
        server.on("TeacherDocument/DeleteTeacherDocumentHandler", TeacherDocument::delete);
    }

    /** The caller's documents in the folder DocsRefId ("" for the root). */
    static Object list(SchoolServer.Call call) throws Exception {
        String parent = folder(call);
        JSONArray docs = call.server.state().getJSONArray("TeacherDocuments"), items = new JSONArray();
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            if (doc.getString("ParentRefId").equals(parent) && mine(call, doc)) {
                items.put(copy(doc, "CreateUserRefId", "Type", "CreateUserId", "DocumentName", "DocumentPath", "RefId"));
            }
        }
        return new JSONObject().put("DocumentDocsEntity", items);
    }

    static Object newFolder(SchoolServer.Call call) throws Exception {
        String name = call.body.optString("DocsName").trim(), parent = folder(call);
        if (name.isEmpty()) throw new SchoolServer.Fail(1302, "文件夹名称不能为空");
        JSONArray docs = call.server.state().getJSONArray("TeacherDocuments");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            if (doc.getString("ParentRefId").equals(parent) && doc.getString("DocumentName").equals(name) && mine(call, doc)) {
                throw new SchoolServer.Fail(1303, "已有同名的文件或文件夹");
            }
        }
        add(call, parent, FOLDER, name);
        return null;
    }

    /** Stores one file {DocumentType, DocumentName, DocumentByteArray} in the folder DocsRefId. */
    static Object upload(SchoolServer.Call call, JSONObject file) throws Exception {
        String parent = folder(call), name = file.optString("DocumentName");
        if (name.isEmpty() || file.optString("DocumentByteArray").isEmpty()) throw new SchoolServer.Fail(1304, "文件内容为空");
        byte[] data = SchoolServer.dataUriBytes(file.getString("DocumentByteArray"));
        String refId = add(call, parent, file.optString("DocumentType", "文件"), name);
        call.server.find("TeacherDocuments", "RefId", refId).put("DocumentPath", call.server.putFile(refId, data));
        call.msg = "上传成功";
        return null;
    }

    /** Deletes a file or an empty folder of the caller. */
    static Object delete(SchoolServer.Call call) throws Exception {
        JSONObject doc = call.server.find("TeacherDocuments", "RefId", call.body.optString("RefId"));
        if (doc == null || !mine(call, doc)) {
            throw new SchoolServer.Fail(1305, "文件不存在");
        }
        if (call.server.find("TeacherDocuments", "ParentRefId", doc.getString("RefId")) != null) {
            throw new SchoolServer.Fail(1306, "文件夹不为空，不能删除");
        }
        JSONArray docs = call.server.state().getJSONArray("TeacherDocuments");
        for (int i = 0; i < docs.length(); i++) {
            if (docs.getJSONObject(i) == doc) {
                docs.remove(i);
                break;
            }
        }
        call.msg = "删除成功";
        return null;
    }

    /** The folder DocsRefId names: "" for the root, else one of the caller's folders. */
    static String folder(SchoolServer.Call call) throws Exception {
        String refId = call.body.optString("DocsRefId");
        JSONObject folder = call.server.find("TeacherDocuments", "RefId", refId);
        if (!refId.isEmpty() && (folder == null || !FOLDER.equals(folder.optString("Type")) || !mine(call, folder))) {
            throw new SchoolServer.Fail(1300, "文件夹不存在");
        }
        return refId;
    }

    static boolean mine(SchoolServer.Call call, JSONObject doc) throws Exception {
        return doc.getString("CreateUserRefId").equals(call.user().getString("UserRefId"));
    }

    static String add(SchoolServer.Call call, String parent, String type, String name) throws Exception {
        String refId = UUID.randomUUID().toString();
        call.server.state().getJSONArray("TeacherDocuments").put(new JSONObject().put("RefId", refId).put("ParentRefId", parent)
                .put("Type", type).put("DocumentName", name).put("DocumentPath", "")
                .put("CreateUserRefId", call.user().getString("UserRefId")).put("CreateUserId", call.user().getString("UserId")));
        return refId;
    }
}
