/*
 * Immutable view of a GitLab comment built from the deserialized GitlabNote model. The copying
 * constructor turns the Markdown body into HTML and wraps the author in a GitlabUser, while the
 * other constructor takes every value as given. Notes order by their numeric id through compareTo.
 */
package at.alrelin.confluence.beans.apiwrapper;

import at.alrelin.confluence.beans.model.GitlabNote;
import at.alrelin.confluence.utils.MarkdownToHTML;

import java.util.Date;

public class Note implements Comparable<Note> {
    private final Long id;
    private final String body;
    private final String attachment;
    private final GitlabUser author;
    private final boolean system;
    private final boolean upvote;
    private final boolean downvote;
    private final Date createdAt;

    public Note(Long id, String body, String attachment, GitlabUser author, boolean system, boolean upvote,
                boolean downvote, Date createdAt) {
        this.id = id;
        this.body = body;
        this.attachment = attachment;
        this.author = author;
        this.system = system;
        this.upvote = upvote;
        this.downvote = downvote;
        this.createdAt = createdAt;
    }

    /**
     * Copies a deserialized note. A null body becomes an empty string, and if the Markdown
     * conversion yields null the raw Markdown is kept, so this path never leaves body null.
     */
    public Note(GitlabNote gitlabNote) {
            this.id = gitlabNote.getId();
            if (gitlabNote.getBody() != null) {
                String body = MarkdownToHTML.toHTML(gitlabNote.getBody());
                if (body == null) {
                    body = gitlabNote.getBody();
                }
                this.body = body;
            } else {
                this.body = "";
            }
            this.attachment = gitlabNote.getAttachment();
            // A missing author stays null rather than being wrapped, so callers of getAuthor must
            // handle null.
            this.author = gitlabNote.getAuthor() != null ? new GitlabUser(gitlabNote.getAuthor()) : null;
            this.system = gitlabNote.isSystem();
            this.downvote = gitlabNote.isDownvote();
            this.upvote = gitlabNote.isUpvote();
            this.createdAt = gitlabNote.getCreatedAt();
    }

    public Long getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getAttachment() {
        return attachment;
    }

    public GitlabUser getAuthor() {
        return author;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isUpvote() {
        return upvote;
    }

    public boolean isDownvote() {
        return downvote;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public int compareTo(Note note) {
        // A null id on either side or a null argument makes the notes compare as equal (0).
        // Otherwise ids order ascending, e.g. id 5 against id 9 gives a negative result.
        if (this.getId() == null || note == null || note.getId() == null) {
            return 0;
        } else {
            return this.getId().compareTo(note.getId());
        }
    }
}
