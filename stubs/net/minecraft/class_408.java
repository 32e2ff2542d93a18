/* Stand-in for Minecraft's ChatScreen: the vanilla chat box with its initial text. */
package net.minecraft;

public class class_408 extends class_437 {
    protected final String field_18973;

    public class_408(String initial, boolean isDraft) {
        super(class_2561.method_43470("Chat"));
        this.field_18973 = initial;
    }
}
