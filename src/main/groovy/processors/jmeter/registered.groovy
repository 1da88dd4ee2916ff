/*
 * Holds a static list of two dotted processor names under jmeter.
 */
package processors.jmeter

class registered {
    /**
     * Untyped static property; Groovy list literal yields a mutable ArrayList.
     */
    static all = [
       'common.Summary',
       'common.Payload',
    ]
}
