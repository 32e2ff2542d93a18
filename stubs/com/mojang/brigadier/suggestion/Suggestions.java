/* Stand-in for brigadier's Suggestions: the list of completions offered for an argument. */
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
