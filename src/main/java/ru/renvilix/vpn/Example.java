/*
 * Parses the configuration file named by the first argument and prints its address, DNS and MTU
 * settings, followed by the rendered userspace string.
 */
package ru.renvilix.vpn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Пример: читает .conf из первого аргумента и печатает настройки туннеля и userspace-строку. */
final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // The file is read as UTF-8, and print adds no newline because each rendered line already
        // ends in one.
        AwgConfig c = ConfigParser.parse(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        System.out.println("Address: " + c.addresses);
        System.out.println("DNS: " + c.dns);
        System.out.println("MTU: " + c.mtu);
        System.out.print(c.toUserspaceString());
    }
}
