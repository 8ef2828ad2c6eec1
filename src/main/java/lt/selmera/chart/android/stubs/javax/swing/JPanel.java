package lt.selmera.chart.android.stubs.javax.swing;

import lt.selmera.chart.android.stubs.java.awt.Component;

/**
 * A plain container component.
 */
public class JPanel extends Component {
}
