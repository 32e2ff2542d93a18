/*
 * Lets the player pick one of their most recent PNG screenshots and hand it to NewChatClient as an
 * image preview. Initialisation lists the screenshots folder into files, newest first, and builds
 * one button per file plus a Cancel button. Choosing a file reads it, shrinks oversize images,
 * enforces the upload limit and then returns to the parent screen, or to a new NewChatScreen when
 * there is no parent. Render draws the background, title and buttons itself.
 */
package dev.karim.newchat.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class RecentScreenshotPickerScreen extends class_437 {
    private final class_437 parent;
    /**
     * Holds up to 12 paths sorted newest first. Render uses its size for layout, so it starts
     * empty rather than null.
     */
    private List<Path> files = List.of();

    public RecentScreenshotPickerScreen(class_437 parent) {
        super(class_2561.method_43470("Choose a screenshot"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        Path dir = field_22787.field_1697.toPath().resolve("screenshots");
        try (Stream<Path> stream = Files.list(dir)) {
            // The .png check is case-insensitive, and files whose timestamp cannot be read sort
            // last. An unreadable or missing folder yields an empty list, which render reports
            // with a message.
            files = stream.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".png"))
                    .sorted(Comparator.comparingLong(RecentScreenshotPickerScreen::modified).reversed())
                    .limit(12).toList();
        } catch (IOException ignored) {
            files = List.of();
        }
        int left = field_22789 / 2 - 150;
        // Only the first 8 of up to 12 files get buttons. The column is centred with left =
        // width/2 - 150 for 300-wide buttons. With 8 files at height 480, top = 240 - 104 - 20 =
        // 116 and rows step 25 px, so the last row starts at 291 and Cancel sits at 240 + 115 =
        // 355.
        int top = field_22790 / 2 - Math.min(files.size(), 8) * 13 - 20;
        for (int i = 0; i < Math.min(files.size(), 8); i++) {
            Path file = files.get(i);
            method_37063(class_4185.method_46430(class_2561.method_43470(file.getFileName().toString()), b -> choose(file))
                    .method_46434(left, top + i * 25, 300, 20).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> method_25419())
                .method_46434(field_22789 / 2 - 50, field_22790 / 2 + 115, 100, 20).method_46431());
    }

    private void choose(Path file) {
        try {
            byte[] data = Files.readAllBytes(file);
            // Only files over 716800 bytes are decoded and re-encoded; smaller ones are sent
            // exactly as read.
            if (data.length > 700 * 1024) {
                try (class_1011 img = class_1011.method_49277(data)) {
                    // Downscale to 1280x720, then to 960x540 if the PNG is still over 700 KB.
                    int w = img.method_4307(), h = img.method_4323();
                    // The scale keeps the aspect ratio inside a 1280x720 box and never enlarges. A
                    // 1920x1080 image gives min(0.667, 0.667) and becomes 1280x720. A 1440x1080
                    // image gives min(0.889, 0.667) and becomes 960x720.
                    float scale = Math.min(1f, Math.min(1280f / w, 720f / h));
                    int newW = Math.max(1, (int) (w * scale));
                    int newH = Math.max(1, (int) (h * scale));
                    try (class_1011 scaled = new class_1011(img.method_4318(), newW, newH, false)) {
                        img.method_4300(0, 0, w, h, scaled);
                        data = Objects.requireNonNullElse(NewChatClient.nativeImageToPng(scaled), data);
                        // If still too large, shrink further
                        if (data.length > 700 * 1024) {
                            // The second size is computed from the original dimensions and
                            // resampled from the original image, not from the first result, so
                            // 1920x1080 becomes 960x540.
                            float s2 = Math.min(1f, Math.min(960f / w, 540f / h));
                            int sw2 = Math.max(1, (int) (w * s2));
                            int sh2 = Math.max(1, (int) (h * s2));
                            try (class_1011 scaled2 = new class_1011(img.method_4318(), sw2, sh2, false)) {
                                img.method_4300(0, 0, w, h, scaled2);
                                data = Objects.requireNonNullElse(NewChatClient.nativeImageToPng(scaled2), data);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    /* fall back to original bytes */ }
            }
            // The limit is 16 * 1024 * 1024 = 16777216 bytes. Larger data shows a notice and keeps
            // the picker open.
            if (data.length > 16 * 1024 * 1024) {
                NewChatClient.showNotice("That screenshot exceeds the 16 MB upload limit.");
                return;
            }
            NewChatClient.openImagePreview(data);
            field_22787.method_1507(parent != null ? parent : new NewChatScreen());
        } catch (IOException ex) {
            // A read failure shows a notice and leaves the picker open without opening a preview.
            NewChatClient.showNotice("Could not read that screenshot.");
        }
    }

    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            // Returning 0 ranks files with unreadable timestamps as the oldest.
            return 0;
        }
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        g.method_25294(0, 0, field_22789, field_22790, 0xFF0D0E15);
        g.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - Math.min(files.size(), 8) * 13 - 40, 0xFFFFFFFF);
        if (files.isEmpty())
            g.method_27534(field_22793, class_2561.method_43470("No saved screenshots found."), field_22789 / 2, field_22790 / 2, 0xFFAAAAAA);
        // Children are drawn here after the fill and title, so the buttons appear on top of them.
        for (class_364 child : method_25396())
            if (child instanceof class_4068 r)
                r.method_25394(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent != null ? parent : new NewChatScreen());
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
