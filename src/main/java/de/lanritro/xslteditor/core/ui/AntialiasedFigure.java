/*
 * Paints with antialiasing while that stays fast, drops it after a slow paint, and turns it back
 * on by timer.
 */
package de.lanritro.xslteditor.core.ui;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class AntialiasedFigure extends Figure {

	boolean aa = true;
	private long aaPaintDuration;
	Runnable lastRunnable;
	
	@Override
	public void paint(Graphics g) {
		long start = System.currentTimeMillis();
		if(aa) {
			g.setAntialias(SWT.ON);
		}
		super.paint(g);
		if(aa) {
			aaPaintDuration = System.currentTimeMillis() - start;
			// A paint of 100 ms or more turns antialiasing off; e.g. a 300 ms paint sets aa false,
			// and the next paint schedules a retry after 150 ms.
			aa = aaPaintDuration < 100;
		} else {
			lastRunnable = new Runnable() {
				public void run() {
					// Only the most recently scheduled runnable turns antialiasing back on, so a
					// burst of plain paints yields one retry.
					if(lastRunnable == this) {
						aa = true;
						repaint();
					}
				}
			};
			Display.getDefault().timerExec((int)(aaPaintDuration*0.5), lastRunnable);
		}
	}
}
