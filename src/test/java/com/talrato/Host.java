package com.talrato;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh folder with the plug-in built in target/classes, and
 * drives it through the console actions.
 */
public class Host {
    public final StandInServer server;
    public final File root;
    private int mark;

    public Host() { this(true); }

    public Host(boolean citizens) { this(newRoot(), citizens); }

    public Host(File root, boolean citizens) {
        this.root = root;
        try {
            server = new StandInServer(new File("target/classes"), root, citizens, false);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File newRoot() {
        try {
            return Files.createTempDirectory("talrato").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs console actions, one a line. */
    public Host run(String... lines) {
        for (String line : lines) server.run(line);
        return this;
    }

    public Player player(String name) { return server.player(name); }

    public TalraToPlugin plugin() { return (TalraToPlugin) server.getPlugin(); }

    /** Every line printed since the last call. */
    public String newOutput() {
        List<String> out = server.getServer().getOutput();
        String text = out.subList(mark, out.size()).stream().collect(Collectors.joining("\n"));
        mark = out.size();
        return text;
    }

    public String output() { return String.join("\n", server.getServer().getOutput()); }
}
