/*
 * Registers a Getui push service with no overrides; all behavior comes from PushService.
 */
package com.callalix.app.service;

import com.igexin.sdk.PushService;

public class DemoPushService extends PushService {

}
