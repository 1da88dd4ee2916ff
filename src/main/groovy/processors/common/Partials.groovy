/*
 * Markup pieces the report templates share. Processor delegates to an instance, so a template
 * calls markdown_style(parent) on its processor; sidebar is static for Processor.processorSidebar.
 * parent is the MarkupBuilder (or the builder delegate inside a template closure).
 */
package processors.common

class Partials {

    // the style block for the markdown-body class the templates put on their content divs
    def markdown_style(parent) {
        parent.style(type: 'text/css', '''
            .markdown-body { font-family: Helvetica, Arial, sans-serif; font-size: 14px; line-height: 1.6; color: #333; }
            .markdown-body h2 { border-bottom: 1px solid #eee; padding-bottom: 0.3em; }
            .markdown-body table { border-collapse: collapse; }
            .markdown-body th, .markdown-body td { border: 1px solid #ddd; padding: 6px 13px; }
            .markdown-body tr:nth-child(2n) { background-color: #f8f8f8; }
        ''')
    }

    // the run's side panel: one row per runInfo entry, e.g. the metadata.json of a run
    static sidebar(parent, runInfo) {
        parent.div(class: 'markdown-body sidebar') {
            h3 'Run'
            table {
                runInfo.each { k, v -> tr { th k; td v } }
            }
        }
    }
}
