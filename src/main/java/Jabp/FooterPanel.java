/*
 * Lays out Cancel and Index buttons in a flow row, with a preferred size of one button plus 20
 * pixels of height and a 5-pixel inset on each side.
 */
package Jabp;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Panel;

class FooterPanel extends Panel {
  Dimension d;
  Button b1;
  Button b2;

  FooterPanel() {
    super();
    this.setLayout(new FlowLayout());
    this.setFont(new Font(JabpProperties.fixedFontName,JabpProperties.fontWeight,JabpProperties.fontSize));
    b1 = new Button("Cancel");
    b2 = new Button("Index");
    this.add(b1);
    this.add(b2);
  }

  public Dimension getPreferredSize() {
    d = b1.getPreferredSize();
    d.height += 20;
    return d;
  }

  public Insets getInsets() {
    return new Insets(5,5,5,5);
  }
}
