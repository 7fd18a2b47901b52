package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.time.DateTimeException;
import java.time.LocalDate;

/**
 * "member" verify: the identity check. Without a photo it checks the name and the ID number and
 * keeps them as the user's identity record; each face photo sent with the same name and number
 * joins the record, which then waits for review (verify "2", as xq myinfo reports it). There is
 * no reviewer here: a record stays at "2".
 */
final class VerifyApi extends Api {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    VerifyApi(StubServer server) {
        super(server);
        on("member", "verify", this::verify);
    }

    private Reply verify(Call call) {
        JSONObject user = call.user();
        String realname = call.param("realname");
        String idcard = call.param("idcard").toUpperCase();
        Call.Upload photo = call.files.get("photo");
        if (photo == null) {
            if ("1".equals(user.getString("verify"))) {
                return Reply.fail("您已完成实名认证");
            }
            if ("2".equals(user.getString("verify"))) {
                return Reply.fail("认证资料审核中，请耐心等待");
            }
            if (!realname.matches("[\\u4e00-\\u9fa5]{2,}")) {
                return Reply.fail("请输入正确的真实姓名");
            }
            if (!validIdNumber(idcard)) {
                return Reply.fail("身份证号码不正确");
            }
            user.put("realname", realname);
            user.put("idcard", idcard);
            user.put("verify_photos", new JSONArray());
            return Reply.ok("身份信息核验通过，请进行人脸识别", "");
        }
        JSONArray photos = user.getJSONArray("verify_photos");
        if (photos == null || !realname.equals(user.getString("realname")) || !idcard.equals(user.getString("idcard"))) {
            return Reply.fail("请先提交身份信息");
        }
        photos.add(server.uploadUrl(store().saveUpload(photo.fileName, photo.bytes)));
        user.put("verify", "2");
        user.put("verify_bz", "");
        server.log("verify photo " + photos.size() + " of " + user.getString("nid"));
        return Reply.ok("照片已提交", "");
    }

    /** 18 characters: 17 digits with a real birth date at 7-14, then the check character. */
    static boolean validIdNumber(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        try {
            LocalDate.of(Integer.parseInt(id.substring(6, 10)), Integer.parseInt(id.substring(10, 12)),
                    Integer.parseInt(id.substring(12, 14)));
        } catch (DateTimeException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return id.charAt(17) == CHECK_CODES.charAt(sum % 11);
    }
}
