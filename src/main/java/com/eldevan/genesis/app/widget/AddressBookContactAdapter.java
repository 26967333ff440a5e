/*
 * Shows contacts in a list and narrows and ranks them as the user types. The filter from getFilter
 * always searches the copy taken at construction, not the rows currently shown, so each new
 * constraint starts from every contact. For each contact, find tries a display-name prefix, then a
 * later word of the name, then a channel prefix. Matches sort by group number, then match kind,
 * then matched text, and each prefix's result is cached inside the filter. publishResults replaces
 * the adapter's rows with that result.
 */
package com.eldevan.genesis.app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filterable address book contact adapter.
 */
public class AddressBookContactAdapter extends ArrayAdapter<AddressBookContactAdapter.SearchableContact> implements Filterable {

    private static final HootLogger Log = HootLogger.forClass(AddressBookContactAdapter.class);
    /**
     * The same list handed to ArrayAdapter, so clear and addAll in publishResults change it and
     * getView's position indexes the rows actually shown.
     */
    private final List<SearchableContact> items;
    /**
     * Fixed snapshot that every search starts from, so shortening the typed text brings back
     * contacts an earlier filter removed from items.
     */
    private final Collection<SearchableContact> original;

    public interface SearchableContact {
        String getDisplayName();
        String getChannel();
        String getTopDisplayLine();
        String getDetailsDisplayLine();
        int getGroupNumber();
    }

    /**
     * Declaration order is the ranking used by compareTo: a name-start match beats a later-word
     * match, which beats a channel match.
     */
    private enum MatchType {
        DISPLAY_NAME_INITIAL,
        DISPLAY_NAME_LATER,
        CHANNEL_INITIAL
    }

    public AddressBookContactAdapter(Context context, int resource, int textViewResourceId, List<SearchableContact> items) {
        super(context, resource, textViewResourceId, items);

        this.items = items;
        this.original = ImmutableList.copyOf(items);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The row layout must contain these two ids. They show getTopDisplayLine and
        // getDetailsDisplayLine, not the name and channel that are searched.
        TextView topLine = (TextView) view.findViewById(R.id.display_name);
        TextView detailsLine = (TextView) view.findViewById(R.id.channel);

        SearchableContact item = items.get(position);
        topLine.setText(item.getTopDisplayLine());
        detailsLine.setText(item.getDetailsDisplayLine());

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Keyed by the lowercased, trimmed prefix. It lives as long as this Filter object, so
            // each getFilter call starts with an empty cache. Entries stay valid because original
            // never changes.
            private final Map<String, Collection<SearchableContact>> constraintCache = Maps.newHashMap();

            private class SearchResult implements Comparable<SearchResult> {
                final SearchableContact result;
                final MatchType matchType;
                final String matchedToken;

                SearchResult(SearchableContact result, MatchType matchType, String matchedToken) {
                    this.result = result;
                    this.matchType = matchType;
                    this.matchedToken = matchedToken;
                }

                @Override
                public int compareTo(SearchResult another) {
                    int groupComparison = Integer.valueOf(result.getGroupNumber())
                            .compareTo(Integer.valueOf(another.result.getGroupNumber()));

                    if (groupComparison == 0) {
                        int matchTypeComparison =
                                Integer.valueOf(matchType.ordinal()).compareTo(Integer.valueOf(another.matchType.ordinal()));
                        if (matchTypeComparison != 0) {
                            return matchTypeComparison;
                        } else {
                            return matchedToken.compareToIgnoreCase(another.matchedToken);
                        }
                    }
                    return groupComparison;
                }
            };

            // constraint arrives already lowercased, and both sides are lowered with Locale.US.
            // The first rule that matches wins, so the channel is only tried when the name gives
            // nothing. Returns null when no rule matches.
            private SearchResult find(String constraint, Pattern afterFirstWordPattern, SearchableContact contact) {
                SearchResult searchResult = null;
                if (contact.getDisplayName() != null) {
                    String displayNameLowered = contact.getDisplayName().toLowerCase(Locale.US);
                    if (displayNameLowered.startsWith(constraint)) {
                        searchResult = new SearchResult(
                                contact, MatchType.DISPLAY_NAME_INITIAL, displayNameLowered);
                    } else {
                        // Example: prefix "sm" on "john smith" fails startsWith, but the pattern
                        // finds "smith" at a word boundary. That word becomes the matched token,
                        // so later-word matches sort by the word that matched.
                        Matcher laterMatcher = afterFirstWordPattern.matcher(displayNameLowered);
                        if (laterMatcher.find()) {
                            searchResult = new SearchResult(
                                    contact, MatchType.DISPLAY_NAME_LATER, laterMatcher.group());
                        }
                    }
                }
                if (searchResult == null && contact.getChannel() != null) {
                    String channelLowered = contact.getChannel().toLowerCase(Locale.US);
                    if (channelLowered.startsWith(constraint)) {
                        searchResult = new SearchResult(
                                contact, MatchType.CHANNEL_INITIAL, channelLowered);
                    }
                }
                return searchResult;
            }

            private Collection<SearchableContact> getSuggestions(String constraint) {
                // Null or empty input returns every contact, unranked and in original order,
                // without using the cache.
                if (constraint == null || constraint.isEmpty()) {
                    return Collections.unmodifiableCollection(original);
                } else {
                    // Trimming comes after the emptiness test, so whitespace-only input yields an
                    // empty prefix that every string starts with. Every contact with a non-null
                    // name or channel then comes back, ranked.
                    String prefix = constraint.toLowerCase(Locale.US).trim();
                    if (constraintCache.containsKey(prefix)) {
                        return constraintCache.get(prefix);
                    } else {
                        // The typed text is matched literally at the start of a later word
                        Pattern afterFirstWordPattern =
                                Pattern.compile(String.format(Locale.US, "\\b%s.*?\\b", Pattern.quote(prefix)));
                        List<SearchResult> searchResults = Lists.newArrayList();
                        for (SearchableContact contact : original) {
                            SearchResult searchResult = find(prefix, afterFirstWordPattern, contact);
                            if (searchResult != null) {
                                searchResults.add(searchResult);
                            }
                        }

                        Log.d("from " + original.size() + " narrowed it down to : "
                              + searchResults.size() + " with constraint: " + constraint);

                        // Sorted before the transform. Lists.transform is a lazy view that reads
                        // each SearchResult's contact on access.
                        Collections.sort(searchResults);
                        List<SearchableContact> suggestions =
                                Lists.transform(searchResults, new Function<SearchResult, SearchableContact>() {
                                    @Override
                                    public SearchableContact apply(SearchResult searchResult) {
                                        return searchResult.result;
                                    }
                                });
                        // The view is cached, so typing the same prefix again skips the scan and
                        // the sort.
                        constraintCache.put(prefix, suggestions);
                        return suggestions;
                    }
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                Collection<SearchableContact> suggestions = getSuggestions(
                        constraint != null ? constraint.toString() : null);

                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    // clear comes first, so the new result replaces the shown rows instead of
                    // adding to them.
                    clear();
                    addAll((Collection<SearchableContact>) results.values);
                }
            }
        };
    }
}
