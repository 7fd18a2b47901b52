package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;

/** "upfile": keeps an uploaded file and answers the URL it is served at. */
final class UploadApi extends Api {

    UploadApi(StubServer server) {
        super(server);
        on("upfile", null, this::upload);
    }

    private Reply upload(Call call) {
        call.user();
        Call.Upload file = call.files.get("file");
        if (file == null || file.bytes.length == 0) {
            return Reply.fail("没有上传文件");
        }
        JSONObject data = new JSONObject();
        data.put("url", server.uploadUrl(store().saveUpload(file.fileName, file.bytes)));
        return Reply.ok("上传成功", data);
    }
}
