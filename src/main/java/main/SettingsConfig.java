package main;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

/**
 * The launcher: the settings a player picks before playing, and a Start button that saves them
 * and runs the game in a new process.
 */
public class SettingsConfig extends JFrame {
	
	private static final long serialVersionUID = 1L;
	
	public SettingsConfig() {
		super("Settings");
		// Read first, so the controls show the saved values.
		Settings.readSettings();
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setLayout(new GridLayout(0, 1));
		
		JCheckBox fullscreen = new JCheckBox("Fullscreen", Main.isFullscreen);
		add(fullscreen);
		add(new JLabel("Bloom:"));
		String[] bloomNames = {"Off", "Fixed function", "GLSL"};
		JRadioButton[] bloom = new JRadioButton[bloomNames.length];
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < bloom.length; i++) {
			// The index of each button is its bloom mode.
			bloom[i] = new JRadioButton(bloomNames[i], Main.bloom == i);
			group.add(bloom[i]);
			add(bloom[i]);
		}
		
		JButton start = new JButton("Start");
		start.addActionListener(e -> {
			Main.isFullscreen = fullscreen.isSelected();
			for (int i = 0; i < bloom.length; i++) if (bloom[i].isSelected()) Main.bloom = i;
			// Saved before the new process starts, so that process reads the choices made here.
			Settings.writeSettings();
			dispose();
			// Its own thread keeps the event thread free while the game runs; the launcher then
			// exits with the game's status.
			new Thread(() -> System.exit(RuntimeFixer.runGame())).start();
		});
		add(start);
		
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
