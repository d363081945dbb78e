/*
 * Swing window that finds a pack instances folder, lists the packs found in it plus an entry for a
 * fresh install, fetches the latest pack metadata from the update server, and runs an install or
 * update on a background SwingWorker while showing its progress. The frame's state is shared by
 * its methods: instancesDirectory and serverInfo gate the actions, activeWorker marks that a
 * background job is running, cancellationRequested is handed to the update service, and
 * pointOfNoReturn blocks cancelling once finalization is reported. After every change of selection
 * or worker state, refreshActionStates recomputes which controls are enabled. The constructor
 * builds the widgets, attaches listeners, and only then scans for instances and starts the first
 * metadata check.
 */
package com.rennedex.updater.ui;

import com.rennedex.updater.AppConstants;
import com.rennedex.updater.AppVersion;
import com.rennedex.updater.model.InstanceInfo;
import com.rennedex.updater.model.PackServerInfo;
import com.rennedex.updater.model.ProgressInfo;
import com.rennedex.updater.model.UpdateContext;
import com.rennedex.updater.model.UpdateErrorInfo;
import com.rennedex.updater.model.UpdateResult;
import com.rennedex.updater.service.FileOperations;
import com.rennedex.updater.service.InstanceScanner;
import com.rennedex.updater.service.InstancesDirectoryLocator;
import com.rennedex.updater.service.PackUpdateService;
import com.rennedex.updater.service.UpdateCancelledException;
import com.rennedex.updater.service.UpdateServerClient;
import com.rennedex.updater.service.VersionComparatorUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Listener callbacks and the workers' process and done methods run on the Swing event dispatch
 * thread, so the mutable fields below are written there; each doInBackground runs on a worker
 * thread and reaches only the service objects and the atomic cancellation flag.
 */
public final class UpdaterFrame extends JFrame {
    private final InstancesDirectoryLocator instancesDirectoryLocator = new InstancesDirectoryLocator();
    private final InstanceScanner instanceScanner = new InstanceScanner();
    private final UpdateServerClient updateServerClient = new UpdateServerClient();
    private final FileOperations fileOperations = new FileOperations();
    /**
     * Field initializers run in declaration order, so updateServerClient and fileOperations must
     * stay declared above this line or the service would receive null; the frame and the service
     * then share these same two instances.
     */
    private final PackUpdateService packUpdateService = new PackUpdateService(updateServerClient, fileOperations);
    private final VersionComparatorUtil versionComparator = new VersionComparatorUtil();

    private final JLabel instancesDirectoryValueLabel = new JLabel("Not found");
    private final JButton browseInstancesButton = new JButton("Browse...");
    private final JButton rescanInstancesButton = new JButton("Rescan");

    /**
     * Entries are InstanceInfo objects: the new-install entry, then scanned packs, with manually
     * chosen packs inserted at the top.
     */
    private final JComboBox<InstanceInfo> instanceComboBox = new JComboBox<InstanceInfo>();
    private final JButton browsePackButton = new JButton("Select Pack...");

    private final JLabel selectedVersionValueLabel = new JLabel("Unknown");
    private final JLabel latestVersionValueLabel = new JLabel("Checking...");
    private final JLabel latestPackageValueLabel = new JLabel("-");
    private final JButton checkUpdatesButton = new JButton("Check for updates");

    private final JButton updateButton = new JButton("Update");
    private final JButton manageCacheButton = new JButton("Manage Cache...");

    private final JCheckBox keepPreviousCheckBox = new JCheckBox("Keep previous version");
    private final JCheckBox keepDownloadedZipCheckBox = new JCheckBox("Don't delete pack after download");
    private final JCheckBox retainSettingsCheckBox = new JCheckBox("Retain settings from existing pack", true);

    /**
     * Bar range is 0 to 100, so ProgressInfo values are read as percentages.
     */
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JLabel progressTitleLabel = new JLabel("Ready.");
    private final JLabel progressDetailLabel = new JLabel(" ");
    private final JLabel helperTextLabel = new JLabel();
    private final JLabel logoLabel = new JLabel();

    /**
     * Null when no default folder was found; the resolve*Directory helpers dereference it, so
     * every caller checks it first.
     */
    private File instancesDirectory;
    /**
     * Null until a metadata fetch succeeds and again after one fails; while null the Update button
     * stays disabled.
     */
    private PackServerInfo serverInfo;
    /**
     * Non-null while either the metadata check or an update is running; it serves as the busy flag
     * and decides whether the Update button acts as Cancel.
     */
    private SwingWorker<?, ?> activeWorker;
    /**
     * Set on the event thread when Cancel is pressed and read by the update service on the worker
     * thread, hence atomic; it is reset before each run so an earlier cancel does not carry over.
     */
    private final AtomicBoolean cancellationRequested = new AtomicBoolean(false);
    /**
     * Becomes true once a finalizing or complete status is reported; from then on Cancel presses
     * are ignored until the worker finishes.
     */
    private boolean pointOfNoReturn;

    /**
     * Discovery comes last because it replaces the combo model and starts a worker, which needs
     * the widgets built and the listeners attached.
     */
    public UpdaterFrame() {
        super(AppVersion.getWindowTitle());
        buildUi();
        registerActions();
        discoverOnStartup();
    }

    private void buildUi() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(840, 640));
        setPreferredSize(new Dimension(900, 600));

        JPanel contentPanel = new JPanel(new BorderLayout(12, 12));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        contentPanel.add(buildTopPanel(), BorderLayout.NORTH);
        contentPanel.add(buildHelperPanel(), BorderLayout.CENTER);
        contentPanel.add(buildProgressPanel(), BorderLayout.SOUTH);

        setContentPane(contentPanel);
        // pack() must precede setLocationRelativeTo(null) so the window is centred on screen using
        // its final size.
        pack();
        setLocationRelativeTo(null);
    }

    private JPanel buildTopPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.add(buildLogoPanel(), BorderLayout.NORTH);
        panel.add(buildFormPanel(), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Falls back to the application name in a bold font six points larger when the logo resource
     * is missing or cannot be decoded.
     */
    private JPanel buildLogoPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        logoLabel.setHorizontalAlignment(JLabel.CENTER);
        ImageIcon logoIcon = loadLogoIcon();
        if (logoIcon != null) {
            logoLabel.setIcon(logoIcon);
        } else {
            logoLabel.setText(AppConstants.APP_NAME);
            logoLabel.setFont(logoLabel.getFont().deriveFont(Font.BOLD, logoLabel.getFont().getSize2D() + 6f));
        }
        panel.add(logoLabel);
        return panel;
    }

    /**
     * Grid with labels in column 0, values in column 1 (which takes the extra width) and optional
     * buttons in column 2; the same constraints object is reused and mutated row by row.
     */
    private JPanel buildFormPanel() {
        JPanel formPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0;
        int row = 0;

        addRow(formPanel, gbc, row++, "Instances folder:", instancesDirectoryValueLabel, buildInstancesButtonsPanel());
        addRow(formPanel, gbc, row++, "Pack instance:", instanceComboBox, browsePackButton);
        addRow(formPanel, gbc, row++, "Selected version:", selectedVersionValueLabel, null);
        addRow(formPanel, gbc, row++, "Latest version:", latestVersionValueLabel, checkUpdatesButton);
        // Placeholder row whose blank label only serves to put Manage Cache in column 2 directly
        // below Check for updates.
        addRow(formPanel, gbc, row++, "", new JLabel(" "), manageCacheButton);
        addRow(formPanel, gbc, row++, "Package file:", latestPackageValueLabel, null);

        // Checkboxes and the button row span columns 1 and 2 so they line up with the value column
        // rather than the labels.
        gbc.gridx = 1;
        gbc.gridy = row++;
        gbc.gridwidth = 2;
        formPanel.add(keepPreviousCheckBox, gbc);
        gbc.gridy = row++;
        formPanel.add(keepDownloadedZipCheckBox, gbc);
        gbc.gridy = row++;
        formPanel.add(retainSettingsCheckBox, gbc);

        gbc.gridy = row;
        // Wrapping the button in a left-aligned FlowLayout keeps it at its preferred width instead
        // of stretching it under the horizontal fill.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonPanel.add(updateButton);
        formPanel.add(buttonPanel, gbc);

        instanceComboBox.setRenderer(new InstanceListCellRenderer());
        progressTitleLabel.setFont(progressTitleLabel.getFont().deriveFont(Font.BOLD, progressTitleLabel.getFont().getSize2D() + 1f));
        // helperTextLabel is a field, so its text can be set here even though buildHelperPanel
        // places it in the layout.
        helperTextLabel.setText("<html>The updater scans the selected CurseForge Instances folder for packs containing <b>packversion.txt</b>. You can also select an older pack manually.</html>");
        return formPanel;
    }

    private JPanel buildHelperPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(210, 210, 210)),
                new EmptyBorder(10, 12, 10, 12)
        ));
        helperTextLabel.setVerticalAlignment(JLabel.TOP);
        panel.add(helperTextLabel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Caps the width at 520 pixels and scales the height to keep the aspect ratio: a 1040 x 300
     * image becomes 520 x round(300 * 520 / 1040) = 150, while images narrower than 520 keep their
     * size.
     */
    private ImageIcon loadLogoIcon() {
        BufferedImage image = readLogoImage();
        if (image == null) {
            return null;
        }

        int targetWidth = Math.min(image.getWidth(), 520);
        // Math.max keeps very flat images visible: 2000 x 1 gives round(520 / 2000) = 0, raised to
        // 1.
        int targetHeight = Math.max(1, (int) Math.round((double) image.getHeight() * targetWidth / image.getWidth()));
        Image scaled = image.getScaledInstance(targetWidth, targetHeight, Image.SCALE_SMOOTH);
        return new ImageIcon(scaled);
    }

    /**
     * Returns null when the resource is absent, when reading fails, or when ImageIO finds no
     * reader for the data, so the caller has one case to handle.
     */
    private BufferedImage readLogoImage() {
        URL resource = UpdaterFrame.class.getResource("/com/rennedex/updater/resources/logo.png");
        try {
            if (resource == null) {
                return null;
            }
            return ImageIO.read(resource);
        } catch (IOException ex) {
            return null;
        }
    }

    private JPanel buildInstancesButtonsPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        panel.add(browseInstancesButton);
        panel.add(rescanInstancesButton);
        return panel;
    }

    /**
     * Stacks the status title, the detail line and the bar vertically, each filling the width of
     * the Status box.
     */
    private JPanel buildProgressPanel() {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createTitledBorder("Status"));
        progressBar.setStringPainted(true);

        JPanel progressTextPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(4, 0, 2, 0);
        progressTextPanel.add(progressTitleLabel, gbc);
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 0, 6, 0);
        progressTextPanel.add(progressDetailLabel, gbc);
        gbc.gridy = 2;
        gbc.insets = new Insets(0, 0, 0, 0);
        progressTextPanel.add(progressBar, gbc);

        panel.add(progressTextPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Because gbc is shared between calls, each field the row depends on is set explicitly; a null
     * trailing component leaves column 2 empty on that row.
     */
    private void addRow(JPanel panel,
                        GridBagConstraints gbc,
                        int row,
                        String labelText,
                        Component valueComponent,
                        Component trailingComponent) {
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        panel.add(new JLabel(labelText), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        panel.add(valueComponent, gbc);

        if (trailingComponent != null) {
            gbc.gridx = 2;
            gbc.weightx = 0;
            panel.add(trailingComponent, gbc);
        }
    }

    /**
     * Each control only delegates to a frame method; the combo listener also refreshes the version
     * label and button states so they track the current selection.
     */
    private void registerActions() {
        browseInstancesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseInstancesDirectory();
            }
        });

        rescanInstancesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshInstances();
            }
        });

        browsePackButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                choosePackDirectory();
            }
        });

        checkUpdatesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fetchServerInfo();
            }
        });

        instanceComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateSelectedInstanceLabels();
                refreshActionStates();
            }
        });

        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onUpdateButtonPressed();
            }
        });

        manageCacheButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openCacheManager();
            }
        });
    }

    /**
     * The locator may return null; refreshInstances and updateInstancesLabel both handle that, and
     * the metadata check runs regardless of the folder.
     */
    private void discoverOnStartup() {
        instancesDirectory = instancesDirectoryLocator.findDefaultInstancesDirectory();
        updateInstancesLabel();
        refreshInstances();
        fetchServerInfo();
    }

    /**
     * The chooser opens at the current folder, or at its default location when none is set; a
     * folder failing the locator's check is rejected and the previous folder stays in use.
     */
    private void chooseInstancesDirectory() {
        JFileChooser chooser = new JFileChooser(instancesDirectory);
        chooser.setDialogTitle("Select CurseForge Instances Folder");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selectedDirectory = chooser.getSelectedFile();
            if (!instancesDirectoryLocator.isValidInstancesDirectory(selectedDirectory)) {
                showError("The selected folder is not accessible.");
                return;
            }
            instancesDirectory = selectedDirectory;
            updateInstancesLabel();
            refreshInstances();
        }
    }

    /**
     * Rebuilds the model from scratch, so manually added packs are dropped. With no folder only
     * the new-install entry is listed; otherwise the first scanned pack at index 1 is preselected,
     * and the new-install entry only when the scan found nothing.
     */
    private void refreshInstances() {
        DefaultComboBoxModel<InstanceInfo> model = new DefaultComboBoxModel<InstanceInfo>();
        InstanceInfo newInstallOption = InstanceInfo.newInstallOption();
        model.addElement(newInstallOption);
        if (instancesDirectory != null && instancesDirectory.isDirectory()) {
            List<InstanceInfo> instances = instanceScanner.scan(instancesDirectory);
            for (InstanceInfo instance : instances) {
                model.addElement(instance);
            }
        }
        instanceComboBox.setModel(model);
        if (model.getSize() > 1) {
            instanceComboBox.setSelectedIndex(1);
        } else {
            instanceComboBox.setSelectedItem(newInstallOption);
        }
        updateSelectedInstanceLabels();
        refreshActionStates();
    }

    /**
     * The chosen folder is not checked for pack contents here; it is wrapped by the scanner and
     * put at index 0, ahead of the new-install entry, and repeated picks stack at the top without
     * removing earlier ones.
     */
    private void choosePackDirectory() {
        JFileChooser chooser = new JFileChooser(instancesDirectory);
        chooser.setDialogTitle("Select Pack Instance");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selectedDirectory = chooser.getSelectedFile();
            if (selectedDirectory == null || !selectedDirectory.isDirectory()) {
                showError("Please choose a valid pack directory.");
                return;
            }

            InstanceInfo manualSelection = instanceScanner.createManualSelection(selectedDirectory);
            DefaultComboBoxModel<InstanceInfo> model = getInstanceModel();
            model.insertElementAt(manualSelection, 0);
            instanceComboBox.setSelectedItem(manualSelection);
            updateSelectedInstanceLabels();
            refreshActionStates();
        }
    }

    /**
     * The cast holds because a JComboBox built with no arguments starts with a
     * DefaultComboBoxModel and every setModel call in this class installs one.
     */
    @SuppressWarnings("unchecked")
    private DefaultComboBoxModel<InstanceInfo> getInstanceModel() {
        return (DefaultComboBoxModel<InstanceInfo>) instanceComboBox.getModel();
    }

    /**
     * Does nothing while any worker runs, including an update. The result is applied in done(), on
     * the event thread, where activeWorker is cleared first so refreshActionStates sees the frame
     * as idle.
     */
    private void fetchServerInfo() {
        if (activeWorker != null) {
            return;
        }
        applyProgress(new ProgressInfo("Checking for updates...", "Downloading server metadata", 0, true));
        activeWorker = new SwingWorker<PackServerInfo, Void>() {
            @Override
            protected PackServerInfo doInBackground() throws Exception {
                return updateServerClient.fetchCurrentPackInfo();
            }

            @Override
            protected void done() {
                activeWorker = null;
                try {
                    // get() rethrows a failure from the background fetch as ExecutionException,
                    // handled below.
                    serverInfo = get();
                    latestVersionValueLabel.setText(serverInfo.getVersion());
                    String packageLabel = serverInfo.getPackageFileName();
                    // The size is appended only when the server reports a positive size; otherwise
                    // just the file name is shown.
                    if (serverInfo.getPackageSize() > 0L) {
                        packageLabel += " (" + fileOperations.formatBytes(serverInfo.getPackageSize()) + ")";
                    }
                    latestPackageValueLabel.setText(packageLabel);
                    // Passing false only ticks the keep-pack box when the package is already
                    // cached; it never unticks a choice the user made.
                    syncKeepDownloadedZipWithCache(false);
                    applyProgress(new ProgressInfo("Ready.", "Update information refreshed.", 0, false));
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get() cleared when it threw.
                    Thread.currentThread().interrupt();
                    applyProgress(new ProgressInfo("Ready.", "Update check interrupted.", 0, false));
                } catch (ExecutionException ex) {
                    // Clearing serverInfo disables Update until a later check succeeds.
                    serverInfo = null;
                    latestVersionValueLabel.setText("Unavailable");
                    latestPackageValueLabel.setText("-");
                    applyProgress(new ProgressInfo("Unable to check for updates.", rootMessage(ex), 0, false));
                }
                // Runs for every outcome so the buttons are re-enabled even after a failure.
                refreshActionStates();
            }
        };
        // Update stays disabled while the check runs, so a press cannot be taken as a cancel request.
        updateButton.setEnabled(false);
        activeWorker.execute();
    }

    /**
     * The package counts as cached when the file exists and either the server size is unknown
     * (zero or less) or the lengths match; a 1000-byte server package against a 900-byte file is
     * not cached.
     */
    private void syncKeepDownloadedZipWithCache(boolean forceOffIfMissing) {
        if (instancesDirectory == null || serverInfo == null) {
            return;
        }

        File cacheDirectory = resolveCacheDirectory();
        File cachedZip = new File(cacheDirectory, serverInfo.getPackageFileName());
        // Files are looked up by the server's package file name inside the cache folder next to
        // the instances folder.
        boolean cached = cachedZip.isFile() && (serverInfo.getPackageSize() <= 0L || cachedZip.length() == serverInfo.getPackageSize());
        if (cached) {
            keepDownloadedZipCheckBox.setSelected(true);
        } else if (forceOffIfMissing) {
            keepDownloadedZipCheckBox.setSelected(false);
        }
    }

    /**
     * While a worker runs the button acts as Cancel: before the point of no return it raises the
     * flag, disables itself so the request is sent once, and keeps the bar's current value; after
     * it, the press is ignored.
     */
    private void onUpdateButtonPressed() {
        if (activeWorker != null) {
            if (!pointOfNoReturn) {
                cancellationRequested.set(true);
                updateButton.setEnabled(false);
                applyProgress(new ProgressInfo("Cancelling update...", "Waiting for cleanup to finish", progressBar.getValue(), progressBar.isIndeterminate()));
            }
            return;
        }

        final InstanceInfo selectedInstance = (InstanceInfo) instanceComboBox.getSelectedItem();
        // Quietly returns when a precondition is missing; refreshActionStates normally keeps the
        // button disabled in those states.
        if (instancesDirectory == null || selectedInstance == null || serverInfo == null) {
            return;
        }

        final File updaterDirectory = resolveUpdaterDirectory();
        final File cacheDirectory = resolveCacheDirectory();
        final File tempRootDirectory = resolveTempRootDirectory();
        // Checkbox states are captured once here, so the run uses the options as they were when
        // Update was pressed.
        final UpdateContext context = new UpdateContext(
                instancesDirectory,
                updaterDirectory,
                cacheDirectory,
                tempRootDirectory,
                selectedInstance,
                serverInfo,
                keepPreviousCheckBox.isSelected(),
                keepDownloadedZipCheckBox.isSelected(),
                retainSettingsCheckBox.isSelected()
        );

        // setBusy leaves this button enabled so it can serve as Cancel; the flags are reset before
        // the worker starts so the new run begins uncancelled.
        setBusy(true);
        cancellationRequested.set(false);
        pointOfNoReturn = false;
        updateButton.setText("Cancel");
        applyProgress(new ProgressInfo(selectedInstance.isNewInstallOption() ? "Preparing install..." : "Preparing update...", selectedInstance.getDisplayName(), 0, true));

        activeWorker = new SwingWorker<UpdateResult, ProgressInfo>() {
            @Override
            protected UpdateResult doInBackground() throws Exception {
                // Progress callbacks from the service thread go through publish, which hands them
                // to process on the event thread.
                return packUpdateService.runUpdate(context, new FileOperations.ProgressCallback() {
                    @Override
                    public void onProgress(ProgressInfo progress) {
                        publish(progress);
                    }
                }, cancellationRequested);
            }

            @Override
            protected void process(List<ProgressInfo> chunks) {
                // Swing may batch several published updates into one call; only the newest is
                // shown since the others would be overwritten at once.
                if (chunks.isEmpty()) {
                    return;
                }
                ProgressInfo latest = chunks.get(chunks.size() - 1);
                applyProgress(latest);
                // Once finalization has started the update can no longer be cancelled.
                if ("Finalizing update...".equals(latest.getMainStatus())
                        || "Update complete.".equals(latest.getMainStatus())
                        || "Finalizing install...".equals(latest.getMainStatus())
                        || "Install complete.".equals(latest.getMainStatus())) {
                    pointOfNoReturn = true;
                    updateButton.setEnabled(false);
                }
            }

            @Override
            protected void done() {
                // Cleared before refreshInstances and refreshActionStates run below so both treat
                // the frame as idle.
                activeWorker = null;
                setBusy(false);
                updateButton.setText("Update");
                try {
                    // A run cancelled before finalization returns normally with isCancelled set; a
                    // failed run returns diagnostics for the error dialog.
                    UpdateResult result = get();
                    if (result.isCancelled()) {
                        applyProgress(new ProgressInfo("Update cancelled.", "Temporary files cleaned up.", 0, false));
                    } else if (!result.isSuccess()) {
                        applyProgress(new ProgressInfo("Update failed.", result.getMessage(), 0, false));
                        showUpdateError(result.getErrorInfo());
                    } else {
                        // The rebuild selects the first scanned pack, so for an update the
                        // selection is moved back below; for a new install that default stays.
                        refreshInstances();
                        if (!selectedInstance.isNewInstallOption()) {
                            // Keeps the updated pack selected; a manual choice is added again.
                            DefaultComboBoxModel<InstanceInfo> model = getInstanceModel();
                            InstanceInfo updatedInstance = instanceScanner.createManualSelection(selectedInstance.getDirectory());
                            // The scanned entry with the same directory replaces the fresh
                            // wrapper, the last match winning; the wrapper is inserted only when
                            // no scanned entry matched.
                            for (int index = 0; index < model.getSize(); index++) {
                                if (selectedInstance.getDirectory().equals(model.getElementAt(index).getDirectory())) {
                                    updatedInstance = model.getElementAt(index);
                                }
                            }
                            if (model.getIndexOf(updatedInstance) < 0) {
                                model.insertElementAt(updatedInstance, 0);
                            }
                            instanceComboBox.setSelectedItem(updatedInstance);
                        }
                        boolean installing = selectedInstance.isNewInstallOption();
                        applyProgress(new ProgressInfo(installing ? "Install complete." : "Update complete.", result.getMessage(), 100, false));
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    applyProgress(new ProgressInfo("Update interrupted.", "The worker thread was interrupted.", 0, false));
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    // An UpdateCancelledException reaching done() is reported as a cancellation
                    // that came after finalization began, not as a failure.
                    if (cause instanceof UpdateCancelledException) {
                        applyProgress(new ProgressInfo("Update cancelled.", "Cancellation happened after finalization began.", 0, false));
                    } else {
                        applyProgress(new ProgressInfo("Update failed.", rootMessage(ex), 0, false));
                        showError(rootMessage(ex));
                    }
                }
                // Reset in every outcome so the next run starts cancellable.
                pointOfNoReturn = false;
                refreshActionStates();
            }
        };
        activeWorker.execute();
    }

    /**
     * The cache folder is derived from the instances folder, so a folder is required before the
     * dialog can open.
     */
    private void openCacheManager() {
        if (instancesDirectory == null) {
            showError("Select a valid Instances folder before managing the cache.");
            return;
        }
        CacheManagerDialog dialog = new CacheManagerDialog(
                this,
                resolveCacheDirectory(),
                fileOperations,
                new Runnable() {
                    @Override
                    public void run() {
                        // With forceOffIfMissing true, a package no longer present in the cache
                        // also unticks the keep-pack box.
                        syncKeepDownloadedZipWithCache(true);
                    }
                }
        );
        dialog.setVisible(true);
    }

    /**
     * Null diagnostics get a plain error box; otherwise the details dialog is shown, then the
     * temp-folder choices when a folder was left for inspection.
     */
    private void showUpdateError(UpdateErrorInfo errorInfo) {
        if (errorInfo == null) {
            showError("The updater failed, but no diagnostics were available.");
            return;
        }

        new ErrorDetailsDialog(this, "Update Failed", errorInfo).setVisible(true);
        if (errorInfo.getTempDirectoryForInspection() != null) {
            offerTempDirectoryOptions(errorInfo.getTempDirectoryForInspection(), errorInfo.getSummary());
        }
    }

    private void offerTempDirectoryOptions(File tempDirectory, String errorMessage) {
        Object[] options = new Object[] {"Open Folder", "Delete Folder", "Keep Folder"};
        int selection = JOptionPane.showOptionDialog(
                this,
                errorMessage + "\n\nTemporary files were left in:\n" + tempDirectory.getAbsolutePath(),
                "Inspect Temporary Files",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[0]
        );
        // The selection index follows the order of the options array; closing the dialog returns
        // -1 and, like Keep Folder, leaves the folder untouched.
        if (selection == 0) {
            openDirectory(tempDirectory);
        } else if (selection == 1) {
            try {
                fileOperations.deleteRecursively(tempDirectory, null, null);
            } catch (IOException ex) {
                showError("Could not delete temporary folder: " + ex.getMessage());
            }
        }
    }

    private void openDirectory(File directory) {
        // Checked first because getDesktop throws on platforms without desktop support.
        if (!Desktop.isDesktopSupported()) {
            showError("Desktop integration is not available on this system.");
            return;
        }
        try {
            Desktop.getDesktop().open(directory);
        } catch (IOException ex) {
            showError("Could not open the folder: " + ex.getMessage());
        }
    }

    /**
     * Shows the version followed by the localized modification date and time; a blank or missing
     * version shows Unknown without a date, and the new-install entry shows Not installed.
     */
    private void updateSelectedInstanceLabels() {
        InstanceInfo selectedInstance = (InstanceInfo) instanceComboBox.getSelectedItem();
        if (selectedInstance == null) {
            selectedVersionValueLabel.setText("Unknown");
            return;
        }

        if (selectedInstance.isNewInstallOption()) {
            selectedVersionValueLabel.setText("Not installed");
            return;
        }

        String version = selectedInstance.getVersion();
        if (version == null || version.trim().isEmpty()) {
            selectedVersionValueLabel.setText("Unknown");
            return;
        }

        StringBuilder label = new StringBuilder(version);
        label.append("  |  Modified ")
                .append(DateFormat.getDateTimeInstance().format(new Date(selectedInstance.getLastModified())));
        selectedVersionValueLabel.setText(label.toString());
    }

    private void updateInstancesLabel() {
        // A stored folder that has since disappeared is shown as Not found.
        if (instancesDirectory == null || !instancesDirectory.isDirectory()) {
            instancesDirectoryValueLabel.setText("Not found");
        } else {
            instancesDirectoryValueLabel.setText(instancesDirectory.getAbsolutePath());
        }
    }

    /**
     * Update is enabled only when idle, with a folder, a selection and server info, and either the
     * new-install entry is chosen or isRemoteNewer reports the server version as newer than the
     * pack's. The && chain checks serverInfo and the selection before dereferencing them.
     */
    private void refreshActionStates() {
        boolean busy = activeWorker != null;
        boolean hasInstancesDirectory = instancesDirectory != null && instancesDirectory.isDirectory();
        boolean hasSelection = instanceComboBox.getSelectedItem() != null;
        InstanceInfo selectedInstance = hasSelection ? (InstanceInfo) instanceComboBox.getSelectedItem() : null;
        boolean upgradingExistingPack = selectedInstance != null && !selectedInstance.isNewInstallOption();
        boolean canRunAction = hasInstancesDirectory
                && hasSelection
                && serverInfo != null
                && (selectedInstance.isNewInstallOption()
                || versionComparator.isRemoteNewer(selectedInstance.getVersion(), serverInfo.getVersion()));

        browseInstancesButton.setEnabled(!busy);
        rescanInstancesButton.setEnabled(!busy);
        browsePackButton.setEnabled(!busy && hasInstancesDirectory);
        instanceComboBox.setEnabled(!busy);
        // Keeping the previous version and retaining settings only concern an existing pack, so
        // both are disabled for the new-install entry.
        keepPreviousCheckBox.setEnabled(!busy && upgradingExistingPack);
        keepDownloadedZipCheckBox.setEnabled(!busy);
        manageCacheButton.setEnabled(!busy && hasInstancesDirectory);
        retainSettingsCheckBox.setEnabled(!busy && upgradingExistingPack);
        checkUpdatesButton.setEnabled(!busy);
        updateButton.setEnabled(!busy && canRunAction);
        // While busy the label is left alone so it keeps reading Cancel.
        if (!busy) {
            updateButton.setText(selectedInstance != null && selectedInstance.isNewInstallOption() ? "Install" : "Update");
        }
    }

    /**
     * Enables or disables every input together; Update is always enabled so it can act as Cancel.
     * After setBusy(false), refreshActionStates narrows the set again to what the current state
     * allows.
     */
    private void setBusy(boolean busy) {
        browseInstancesButton.setEnabled(!busy);
        rescanInstancesButton.setEnabled(!busy);
        browsePackButton.setEnabled(!busy);
        instanceComboBox.setEnabled(!busy);
        keepPreviousCheckBox.setEnabled(!busy);
        keepDownloadedZipCheckBox.setEnabled(!busy);
        manageCacheButton.setEnabled(!busy);
        retainSettingsCheckBox.setEnabled(!busy);
        checkUpdatesButton.setEnabled(!busy);
        updateButton.setEnabled(true);
    }

    private void applyProgress(ProgressInfo progress) {
        progressTitleLabel.setText(progress.getMainStatus());
        // A blank detail becomes a single space so the label keeps its height and the layout does
        // not jump.
        progressDetailLabel.setText(progress.getDetailStatus() == null || progress.getDetailStatus().trim().isEmpty() ? " " : progress.getDetailStatus());
        progressBar.setIndeterminate(progress.isIndeterminate());
        // An indeterminate bar shows no text and keeps its last value; otherwise 42 is shown as
        // 42%.
        if (!progress.isIndeterminate()) {
            progressBar.setValue(progress.getProgressPercent());
            progressBar.setString(progress.getProgressPercent() + "%");
        } else {
            progressBar.setString("");
        }
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Follows the cause chain to the deepest exception: an ExecutionException wrapping an
     * IOException with message Connection refused yields Connection refused, and a cause without a
     * message yields its toString.
     */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() != null ? current.getMessage() : current.toString();
    }

    private File resolveCacheDirectory() {
        return new File(resolveUpdaterDirectory(), AppConstants.CACHE_DIRECTORY_NAME);
    }

    private File resolveUpdaterDirectory() {
        // The updater folder sits beside the instances folder in the same parent; when the
        // instances folder is a filesystem root its parent is null and java.io.File then resolves
        // the name against the working directory.
        return new File(instancesDirectory.getParentFile(), AppConstants.UPDATER_DIRECTORY_NAME);
    }

    private File resolveTempRootDirectory() {
        return new File(resolveUpdaterDirectory(), AppConstants.TEMP_DIRECTORY_NAME);
    }
}
