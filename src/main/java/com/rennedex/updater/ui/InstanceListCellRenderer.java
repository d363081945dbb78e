/*
 * Renders list entries that are InstanceInfo: the new-install placeholder shows only its display
 * name with a fixed tooltip, while a real instance shows its name, its version or [Unknown], and
 * "(Manual)" when chosen by hand, with its directory path as the tooltip. Any other value keeps
 * the default rendering.
 */
package com.rennedex.updater.ui;

import com.rennedex.updater.model.InstanceInfo;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public final class InstanceListCellRenderer extends DefaultListCellRenderer {
  @Override
  public Component getListCellRendererComponent(
      JList<?> list,
      Object value,
      int index,
      boolean isSelected,
      boolean cellHasFocus) {
    // Sets selection colours, font and default text first; the text and tooltip are then
    // overwritten for InstanceInfo values.
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    if (value instanceof InstanceInfo) {
      InstanceInfo instance = (InstanceInfo) value;
      if (instance.isNewInstallOption()) {
        setText(instance.getDisplayName());
        setToolTipText("Install a fresh copy of the current pack.");
        return this;
      }
      // E.g. "Survival" with version "1.4", selected manually, is shown as "Survival [1.4]
      // (Manual)".
      String suffix = instance.isVersionDetected()
          ? " [" + instance.getVersion() + "]"
          : " [Unknown]";
      if (instance.isManuallySelected()) {
        suffix += " (Manual)";
      }
      setText(instance.getDisplayName() + suffix);
      setToolTipText(instance.getDirectory().getAbsolutePath());
    }
    return this;
  }
}
