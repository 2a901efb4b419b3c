/*
 * Adds no fields of its own, so it carries only what BaseResponse defines.
 */
package com.elretro.ap7.models.response;

public class ResponseReport extends BaseResponse {

    public ResponseReport() {
    }
}
