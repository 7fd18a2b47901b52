package com.callalix.server;

/** "sms": sends a login code. There is no SMS gateway here: the code goes to the server's log. */
final class SmsApi extends Api {

    SmsApi(StubServer server) {
        super(server);
        on("sms", "send", this::send);
    }

    private Reply send(Call call) {
        String phone = call.param("phone");
        if (!phone.matches("1[3-9]\\d{9}")) {
            return Reply.fail("手机号格式不正确");
        }
        String code = store().newSmsCode(phone);
        server.log("SMS to " + phone + ": code " + code);
        return Reply.ok("验证码已发送", "");
    }
}
