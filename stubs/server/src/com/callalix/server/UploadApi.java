package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;

/**
 * "upfile": keeps an uploaded file and answers the URL it is served at. The fields sent with it
 * (time_length, width, height, and a video's cover as the file video_pic) are kept for the chat.
 */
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
        String name = store().saveUpload(file.fileName, file.bytes);
        JSONObject fields = new JSONObject();
        for (String field : new String[] {"time_length", "width", "height"}) {
            fields.put(field, call.param(field));
        }
        Call.Upload cover = call.files.get("video_pic");
        fields.put("video_pic", cover == null ? "" : server.uploadUrl(store().saveUpload(cover.fileName, cover.bytes)));
        store().keepUploadFields(name, fields);
        JSONObject data = new JSONObject();
        data.put("url", server.uploadUrl(name));
        return Reply.ok("上传成功", data);
    }
}
