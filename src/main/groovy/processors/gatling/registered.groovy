/*
 * Holds a static list of two dotted names: common.Summary and common.Payload.
 */
package processors.gatling

class registered {
    static def all = [
            "common.Summary",
            "common.Payload"
    ]
}
