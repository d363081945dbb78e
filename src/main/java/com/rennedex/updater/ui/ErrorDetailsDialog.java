/*
 * Modal dialog that shows an UpdateErrorInfo, with its summary as a bold heading and its debug
 * details in a read-only, scrollable text area. A Copy Details button puts the same details text
 * on the system clipboard, and Close disposes the dialog. The whole layout is built once in the
 * constructor; the error info is kept in a field so the copy action can read the details again.
 */
package com.rennedex.updater.ui;

import com.rennedex.updater.model.UpdateErrorInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public final class ErrorDetailsDialog extends JDialog {

  private final UpdateErrorInfo errorInfo;

  public ErrorDetailsDialog(Frame owner, String title, UpdateErrorInfo errorInfo) {
    super(owner, title, true);
    this.errorInfo = errorInfo;
    buildUi();
  }

  private void buildUi() {
    setMinimumSize(new Dimension(760, 460));
    setPreferredSize(new Dimension(860, 520));

    JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
    contentPanel.setBorder(new EmptyBorder(14, 14, 14, 14));

    JLabel summaryLabel = new JLabel(errorInfo.getSummary());
    // Bold, one point larger than the default label font.
    summaryLabel.setFont(summaryLabel.getFont().deriveFont(Font.BOLD, summaryLabel.getFont().getSize2D() + 1f));
    contentPanel.add(summaryLabel, BorderLayout.NORTH);

    JTextArea detailsArea = new JTextArea(errorInfo.getDebugDetails());
    detailsArea.setEditable(false);
    // Long lines are not wrapped, so multi-line output such as stack traces keeps its layout and
    // scrolls horizontally instead.
    detailsArea.setLineWrap(false);
    detailsArea.setWrapStyleWord(false);
    // Puts the caret at the start so the scroll pane opens at the top of the text rather than the
    // end.
    detailsArea.setCaretPosition(0);
    contentPanel.add(new JScrollPane(detailsArea), BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    JButton copyButton = new JButton("Copy Details");
    JButton closeButton = new JButton("Close");

    copyButton.addActionListener(e -> copyDetails());
    closeButton.addActionListener(e -> dispose());

    buttonPanel.add(copyButton);
    buttonPanel.add(closeButton);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    setContentPane(contentPanel);
    pack();
    setLocationRelativeTo(getOwner());
  }

  private void copyDetails() {
    try {
      // A null clipboard owner means no callback is made when another program later replaces the
      // contents.
      Toolkit.getDefaultToolkit()
          .getSystemClipboard()
          .setContents(new StringSelection(errorInfo.getDebugDetails()), null);
    } catch (IllegalStateException ex) {
      // The system clipboard throws IllegalStateException when it is unavailable; the failure is
      // reported here instead of propagating out of the button handler.
      JOptionPane.showMessageDialog(
          this,
          "Could not copy the error details right now: " + ex.getMessage(),
          "Clipboard Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }
}
