/*
 * Renders a list of numbers as an SVG bar chart inside the given markup builder, drawing each
 * value as a thick vertical line over a black background with three labeled grey gridlines.
 */
package processors.charts

class Charts {

	static def colors = ['steelblue' : 'rgba(70,130,180,0.4)', 'darkorange' : 'rgba(255,140,0,0.4)']

	// from (a,c) to (b, d) linear equation builder
	static def linear(a, b, c, d) { return { x -> c + (d - c) * (x-a) / ((b-a) ?: 1)  }}

	/**
	 * Bars fill the top h-10 pixels and the right w-50 pixels; the left 50 pixels hold the labels.
	 */
	static def y_chart(parent, w, h, ys, yformat) {
		def min = Double.MAX_VALUE
		def max = Double.MIN_VALUE
		ys.each { v -> if (v > max) max = v; if (v < min) min = v }
		def hv = h - 10
		def wv = w - 50
		// Pinning the baseline to zero keeps bar heights proportional to values.
		min = 0

		// Maps max to the top (0) and zero to hv, so larger values draw higher.
		def yscale = linear(min, max, hv, 0)
		def xscale = linear(0, ys.size()-1, 0, wv)

		// scale the width using the count divisions and how much of the chunk the rect_width will use
		def rect_width = (0.95*wv)/ys.size()
	parent.svg( width:"${w}px", height:"${h}px", version:"1.1", 'xmlns':"http://www.w3.org/2000/svg", 'xmlns:xlink':"http://www.w3.org/1999/xlink", 'x':"0px", 'y':"0px",
          'viewBox':"0 0 ${w} ${h}", 'enable-background':"new 0 0 ${w} ${h}", 'xml:space':"preserve") {
		rect( x:0, y:0, width:"${w}px", height:"${h}px", 'style':'fill:black')
		g('transform': "translate(${w-wv},0)", 'style': "stroke:${colors.steelblue};stroke-width:${rect_width}")  {
			ys.eachWithIndex { y, x ->
				line(x1:xscale(x), y1: yscale(y)+5, x2: xscale(x), y2:hv+5) {
				title("x=${x};y=${y}")
				}
			}
			g('style':'stroke:grey;fill: grey; stroke-width:0.5px') {
				line(x1:-5, y1: 5, x2: wv, y2:5)
				text(x: -5, y:7.5, 'text-anchor': 'end', 'font-size':'10', 'font-family':'monospace') { mkp.yield(yformat(max)) }
			
				line(x1:-5, y1: hv/2+5, x2: wv, y2:hv/2+5)
				// With min at zero, this label shows max/2.
				text(x: -5, y:hv/2+7.5, 'text-anchor': 'end', 'font-size':'10', 'font-family':'monospace') { mkp.yield(yformat((max-min)/2)) }

				line(x1:-5, y1: hv+5, x2: wv, y2:hv+5)
				text(x: -5, y:hv+7.5, 'text-anchor': 'end', 'font-size':'10', 'font-family':'monospace') { mkp.yield(yformat(min)) }

				}
			}
		}
	}
}
