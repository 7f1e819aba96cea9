/*
 * Builds the JSON-bound card object model for a Microsoft Teams message from a MessageData
 * description, and formats Markdown links for its text. createToggleableItemsMessage adds the
 * title, the description and an optional sections header to the card body. It then hands each item
 * to addMessageItems and turns each action into an open-URL button. addMessageItems adds one
 * container per item, with a header row, a title row and a content container. When an item has
 * both show and hide texts, addToggleLinks adds a clickable column that switches the content's
 * visibility through shared element ids.
 */
package com.velnezo.util;

import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.AbstractBodyItem;
import com.velnezo.model.teams.payload.Attachment;
import com.velnezo.model.teams.payload.ColumnItem;
import com.velnezo.model.teams.payload.ColumnSet;
import com.velnezo.model.teams.payload.Container;
import com.velnezo.model.teams.payload.Image;
import com.velnezo.model.teams.payload.Message;
import com.velnezo.model.teams.payload.MicrosoftTeamsActiveCardMessage;
import com.velnezo.model.teams.payload.OpenUrlAction;
import com.velnezo.model.teams.payload.TextBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class TeamsPayloadUtils {

    /**
     * Produces Markdown link syntax with no escaping, so "Docs" and "u" give "[Docs](u)"; a
     * bracket or parenthesis inside either argument goes into the output unchanged.
     */
    public static String makeMicrosoftTeamsLink(String text, String url) {
        return "[" + text + "](" + url + ")";
    }

    /**
     * The title is used twice, as the card's own title and as the first bold text block, and the
     * description follows as the subtle second block.
     */
    public static Message createToggleableItemsMessage(final MessageData messageData) {
        final MicrosoftTeamsActiveCardMessage microsoftTeamsActiveCardMessage = new MicrosoftTeamsActiveCardMessage(
                messageData.getTitle());
        microsoftTeamsActiveCardMessage.getBody().add(TextBlock.builder()
                .text(messageData.getTitle())
                .wrap(true)
                .weight("Bolder")
                .build());
        microsoftTeamsActiveCardMessage.getBody().add(TextBlock.builder()
                .text(messageData.getDescription())
                .wrap(true)
                .size("Medium")
                .subtle(true)
                .build());
        // The sections header is an emphasised full-bleed container with one bold column; it is
        // skipped when the sections title is null, empty or whitespace.
        if (StringUtils.isNotBlank(messageData.getSectionsTitle())) {
            final Container sectionsContainer = Container.builder()
                    .visible(true)
                    .items(new ArrayList<>())
                    .spacing("Large")
                    .style("emphasis")
                    .bleed(true)
                    .build();
            microsoftTeamsActiveCardMessage.getBody().add(sectionsContainer);
            sectionsContainer.getItems().add(new ColumnSet(new ColumnSet.Column(ColumnItem.builder()
                            .text(messageData.getSectionsTitle())
                            .visible(true)
                            .weight("Bolder")
                            .build())
            ));
        }
        // Items are appended in list order after the header, so their containers appear on the
        // card in the same order as in MessageData.
        messageData.getItems().forEach(messageItem -> addMessageItems(microsoftTeamsActiveCardMessage.getBody(), messageItem));
        messageData.getActions().forEach(action -> microsoftTeamsActiveCardMessage.getActions().add(new OpenUrlAction(action.getTitle(), action.getUrl())));
        // The card is wrapped first in an Attachment and then in a Message, which is the object
        // returned to the caller.
        return new Message(new Attachment(microsoftTeamsActiveCardMessage));
    }

    /**
     * Appends to the given body an optional header container and then one container holding the
     * item's title row and, when content exists, its content container.
     */
    public static void addMessageItems(final List<AbstractBodyItem> body, final MessageData.Item messageItem) {
        final List<Object> content = messageItem.getContent();

        // Uses the same emphasised container layout as the sections header, so item headers match
        // it visually.
        if (StringUtils.isNotBlank(messageItem.getHeader())) {
            final Container sectionsContainer = Container.builder()
                    .visible(true)
                    .items(new ArrayList<>())
                    .spacing("Large")
                    .style("emphasis")
                    .bleed(true)
                    .build();
            body.add(sectionsContainer);
            sectionsContainer.getItems().add(new ColumnSet(new ColumnSet.Column(ColumnItem.builder()
                            .text(messageItem.getHeader())
                            .visible(true)
                            .weight("Bolder")
                            .build())
            ));
        }
        // This container is added before any content check, so an item with empty content still
        // shows its title row.
        final Container container = new Container();
        body.add(container);
        final ColumnSet columnSet = new ColumnSet();
        container.getItems().add(columnSet);
        // A blank title is sent as a single space rather than null or empty text.
        columnSet.getColumns().add(new ColumnSet.Column(
                ColumnItem.builder()
                        .text(StringUtils.isBlank(messageItem.getTitle()) ? " " : messageItem.getTitle())
                        .visible(true)
                        .wrap(true)
                        .build()
        ));
        boolean contentAsColumns = false;
        // When content is null or empty the method stops here, before any toggle column or content
        // container is built.
        if (CollectionUtils.isEmpty(content)) {
            log.debug("No content for: {}", messageItem.getId());
            return;
        } else {
            // Only the first element decides the layout; in column mode every element is later
            // cast to Collection, so a non-collection element there throws ClassCastException.
            contentAsColumns = content.get(0) instanceof Collection;
        }
        // The id must be non-null here; spaces become underscores, so id "Open Items" gives the
        // ids "cardContent-Open_Items", "chevronDown-Open_Items" and "chevronUp-Open_Items".
        final String typeId = messageItem.getId().replace(" ", "_");
        final boolean toggleAdded = addToggleLinks(messageItem, columnSet, typeId);
        final List<AbstractBodyItem> items = new ArrayList<>();
        // In column mode each inner collection becomes one ColumnSet row, and each value in it
        // becomes one column.
        if (contentAsColumns) {
            content.forEach(o -> {
                final ColumnSet contentColumnSet = new ColumnSet();
                List<Object> values = new ArrayList<>((Collection) o);
                values.forEach(value -> {
                    ColumnSet.Column column = null;
                    // A WidthContent value sets the column width, and other values leave it unset;
                    // this check is separate from the image check below, so it affects only the
                    // width.
                    if (value instanceof MessageData.WidthContent) {
                        final MessageData.WidthContent widthContent = (MessageData.WidthContent) value;
                        column = ColumnSet.Column.builder()
                                .width(widthContent.getWidth())
                                .items(new ArrayList<>())
                                .build();
                    } else {
                        column = ColumnSet.Column.builder()
                                .items(new ArrayList<>())
                                .build();
                    }
                    contentColumnSet.getColumns().add(column);

                    // An ImageContent value becomes an image item built from its alt text and URL;
                    // any other value is rendered as wrapped text through String.valueOf, so null
                    // shows as "null".
                    if (value instanceof MessageData.ImageContent) {
                        final MessageData.ImageContent imageContent = (MessageData.ImageContent) value;
                        column.getItems().add(
                                ColumnItem.builder()
                                        .visible(true)
                                        .type("Image")
                                        .altText(imageContent.getAltText())
                                        .url(imageContent.getUrl())
                                        .build()
                        );
                    } else {
                        column.getItems().add(
                                ColumnItem.builder()
                                        .visible(true)
                                        .wrap(true)
                                        .text(String.valueOf(value))
                                        .build()
                        );
                    }
                });
                items.add(contentColumnSet);
            });
        } else {
            // In flat mode each element becomes one top-level Image or TextBlock inside the
            // content container, in the original order.
            items.addAll(content.stream()
                    .map(item -> {
                        if (item instanceof MessageData.ImageContent) {
                            final MessageData.ImageContent imageContent = (MessageData.ImageContent) item;
                            return Image.builder()
                                    .altText(imageContent.getAltText())
                                    .url(imageContent.getUrl())
                                    .build();
                        } else {
                            return TextBlock.builder()
                                    .text(String.valueOf(item))
                                    .subtle(false)
                                    .wrap(true)
                                    .build();
                        }
                    })
                    .collect(Collectors.toList())
            );
        }
        // Content is hidden only when a toggle was added and the item is not expanded; with a
        // toggle and expanded false it starts hidden, and with no toggle it is always visible.
        container.getItems()
                .add(Container.builder()
                        .id("cardContent-" + typeId)
                        .visible(!toggleAdded || messageItem.isExpanded())
                        .items(items)
                        .build());
    }

    /**
     * Returns true only when both show and hide texts are non-blank, and only then adds the toggle
     * column to the title row.
     */
    private static boolean addToggleLinks(final MessageData.Item messageItem, final ColumnSet columnSet, final String typeId) {
        if (!StringUtils.isBlank(messageItem.getShowText()) && !StringUtils.isBlank(messageItem.getHideText())) {
            final ColumnSet.Column toggleColumn = ColumnSet.Column.builder()
                    .width("auto")
                    .spacing("Small")
                    .items(new ArrayList<>())
                    .build();
            // The select action names the content container and both label ids, which must use the
            // same typeId as the ids set in addMessageItems.
            toggleColumn.setSelectAction(new ColumnSet.SelectAction("cardContent-" + typeId, "chevronDown-" + typeId, "chevronUp-" + typeId));
            // The show label starts visible when the item is collapsed and the hide label when it
            // is expanded, so exactly one of them is shown at first.
            toggleColumn.getItems().add(ColumnItem.builder()
                    .wrap(true)
                    .color("Accent")
                    .visible(!messageItem.isExpanded())
                    .id("chevronDown-" + typeId)
                    .text(messageItem.getShowText())
                    .build());
            toggleColumn.getItems().add(ColumnItem.builder()
                    .wrap(true)
                    .color("Accent")
                    .visible(messageItem.isExpanded())
                    .id("chevronUp-" + typeId)
                    .text(messageItem.getHideText())
                    .build());
            columnSet.getColumns().add(toggleColumn);
            return true;
        }
        return false;
    }


}
