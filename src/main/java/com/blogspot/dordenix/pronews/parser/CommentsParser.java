/*
 * Pulls reader comments out of downloaded HTML for several news sites, each with its own method
 * that locates a comments region, walks it by searching for fixed marker strings, and appends one
 * Comment per complete match to a caller-supplied list. Most methods expect quotes in the HTML
 * already turned into spaces, which is why their markers read like "class= x >"; the paged method
 * does this itself for extra pages through the shared quote pattern, while the last method
 * downloads its own page and matches real double quotes. Fields are cut with indexOf/substring,
 * and a comment missing any required marker is skipped rather than failing the whole parse.
 */
package com.blogspot.dordenix.pronews.parser;

import android.text.Html;

import com.blogspot.dordenix.pronews.dto.Comment;
import com.blogspot.dordenix.pronews.task.OfflineLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stateless holder of static parsers; nothing is stored between calls, and results go only into
 * the list the caller passes.
 */
public final class CommentsParser {
    /**
     * Matches a single or double quote, so replacing with a space produces the normalized markup
     * the marker strings are written against.
     */
    private static final Pattern QUOTE_PATTERN = Pattern.compile("[\"']");

    private CommentsParser() {
    }

    /**
     * Aftershock.News
     */
    public static void parseCommentsAfs(String text, int page, String newsUrl, List<Comment> comments) {
        if (text == null)
            return;

        int commentsDiv1 = text.indexOf("<div id= comments ");
        if (commentsDiv1 == -1)
            return;

        int commentsDiv2 = text.length()-1;
        if (commentsDiv2 == -1)
            return;

        String commentsSub = text.substring(commentsDiv1, commentsDiv2);

        boolean hasPages = false;
        List<String> pagesUrls = new ArrayList<>();

        if (page == 1) {
            // Pager links are only collected on the first page; any other page value skips this
            // and hasPages stays false.
            int commentsPages = commentsSub.indexOf("<div class= aft-pager >");
            hasPages = (commentsPages != -1);
            if (hasPages) {
                int pagesCount = 0;
                int lastPageIdx = commentsPages;
                // Each "На страницу номер " found after the pager adds one URL numbered by the
                // running count, e.g. two hits give "&page=1" and "&page=2"; the final failed
                // search bumps the count again but adds nothing.
                while (lastPageIdx != -1) {
                    lastPageIdx = commentsSub.indexOf("На страницу номер ", lastPageIdx+10);
                    pagesCount++;
                    if (lastPageIdx!=-1)
                        pagesUrls.add(newsUrl+"&page="+pagesCount);
                }
            }
        }

        int lastUserPicStart = 0;

        // Each avatar marker starts one comment; the +10 moves past the marker just found so the
        // next search cannot return it again.
        while (lastUserPicStart != -1) {
            lastUserPicStart = commentsSub.indexOf("<div class= user-picture ", lastUserPicStart+10);
            if (lastUserPicStart == -1)
                break;

            String resultURL;
            int srcStart = commentsSub.indexOf(" src= ", lastUserPicStart + 10);
            if (srcStart == -1)
                continue;
            int srcEnd = commentsSub.indexOf(" ", srcStart + 10);
            if (srcEnd == -1)
                continue;
            resultURL = commentsSub.substring(srcStart + " src= ".length(), srcEnd);

            int nameStart = commentsSub.indexOf(" alt= Аватар пользователя ", srcEnd);
            if (nameStart == -1)
                continue;
            int nameEnd = commentsSub.indexOf("  title= ", nameStart + 10);
            if (nameEnd == -1)
                continue;
            String resultName = commentsSub.substring(nameStart + " alt= Аватар пользователя ".length(), nameEnd);

            int dateStart = commentsSub.indexOf("class= comment_date >(", nameEnd+10);
            if (dateStart == -1)
                continue;
            int dateEnd = commentsSub.indexOf(")</span></a", dateStart + 10);
            if (dateEnd == -1)
                continue;
            String resultTime = commentsSub.substring(dateStart + "class= comment_date >(".length(), dateEnd);

            int linkStart = commentsSub.indexOf("<a href= /?q=comment", nameEnd + 3);
            if (linkStart == -1)
                continue;
            // Stepping back 11 and then adding the marker's 20-character length lands 9 characters
            // past the match, just after "<a href= ", so the kept link starts with "/?q=comment"
            // and is made absolute with the site host.
            linkStart -= 11;
            int linkEnd = commentsSub.indexOf("  title= Постоянная ссылка", linkStart + 5);
            if (linkEnd == -1)
                continue;
            String resultLink = "http://aftershock.news" + commentsSub.substring(linkStart + "<a href= /?q=comment".length(), linkEnd);

            int cntStart = commentsSub.indexOf("property= content:encoded >", linkEnd + 5);
            if (cntStart == -1)
                continue;
            int cntEnd = commentsSub.indexOf("</div></div></div>", cntStart + 5);
            if (cntEnd == -1)
                continue;
            String resultCnt = commentsSub.substring(cntStart + "property= content:encoded >".length(), cntEnd);

            Comment comment = new Comment();
            comment.setUserPicUrl(resultURL);
            comment.setUserName(resultName);
            comment.setDateTime(resultTime);
            comment.setLink(resultLink);

            // Only the first inline image is kept as the comment picture; relative paths get the
            // site host prefixed.
            String resultCmtImgUrl;
            int cmtImgStart = resultCnt.indexOf("<img ");
            if (cmtImgStart!=-1) {
                int cmtImgSrcStart = resultCnt.indexOf(" src= ", cmtImgStart + 3);
                if (cmtImgSrcStart!=-1) {
                    int cmtImgSrcEnd = resultCnt.indexOf(" ", cmtImgSrcStart + 10);
                    if (cmtImgSrcEnd!=-1) {
                        resultCmtImgUrl = resultCnt.substring(cmtImgSrcStart + " src= ".length(), cmtImgSrcEnd);
                        if (!resultCmtImgUrl.startsWith("http"))
                            resultCmtImgUrl = "http://aftershock.news"+resultCmtImgUrl;
                        comment.setCommentPicUrl(resultCmtImgUrl);
                        // Renaming every img tag makes the HTML-to-text conversion treat them as
                        // unknown tags instead of emitting image placeholders into the text.
                        resultCnt = resultCnt.replace("<img ", "<jop ");
                    }
                }
            }

            comment.setText(Html.fromHtml(resultCnt).toString().trim());

            comments.add(comment);
        }

        // Runs after this page's comments are added, so the list keeps page order.
        if ((page == 1) && hasPages) {
            for (String pageUrl : pagesUrls) {
                URL sourceUrl = null;
                // A malformed page URL is swallowed and null is what gets passed to the
                // downloader.
                try { sourceUrl = new URL(pageUrl); } catch (MalformedURLException ignore) { }
                String txt = OfflineLoader.downloadOfflineText(sourceUrl);
                if (txt != null) {
                    // Extra pages arrive raw, so quotes are normalized here to match the markers
                    // used by the recursive call.
                    txt = QUOTE_PATTERN.matcher(txt).replaceAll(" ");
                    parseCommentsAfs(txt, 99, newsUrl, comments);
                }
            }
        }

    }

    /**
     * AstroNews.ru
     */
    public static void parseCommentsAstro(String text, String newsUrl, List<Comment> comments) {
        if (text == null)
            return;

        int commentsDiv1 = text.indexOf("<h2>Комментарии</h2>");
        if (commentsDiv1 == -1)
            return;

        int commentsDiv2 = text.lastIndexOf("/img/com_bottom.png >");
        if (commentsDiv2 == -1)
            return;

        String commentsSub = text.substring(commentsDiv1, commentsDiv2);

        int lastUserPicStart = 0;

        while (lastUserPicStart != -1) {
            lastUserPicStart = commentsSub.indexOf("<div style= display: inline-block; float: left; width: 85px; text-align: center;  >", lastUserPicStart+10);
            if (lastUserPicStart == -1)
                break;

            String resultURL;
            int srcStart = commentsSub.indexOf(" src= ", lastUserPicStart + 10);
            if (srcStart == -1)
                continue;
            int srcEnd = commentsSub.indexOf(" ", srcStart + 10);
            if (srcEnd == -1)
                continue;
            resultURL = commentsSub.substring(srcStart + " src= ".length(), srcEnd);
            // Relative avatar paths are made absolute against the site host.
            if (!resultURL.startsWith("http"))
                resultURL = "http://www.astronews.ru"+resultURL;

            int nameStart = commentsSub.indexOf("; >", srcEnd);
            if (nameStart == -1)
                continue;
            int nameEnd = commentsSub.indexOf("</a>", nameStart + 5);
            if (nameEnd == -1)
                continue;
            String resultName = commentsSub.substring(nameStart + "; >".length(), nameEnd);

            int dateStart = commentsSub.indexOf("<br><span>", nameEnd+10);
            if (dateStart == -1)
                continue;
            int dateEnd = commentsSub.indexOf("</span>", dateStart + 10);
            if (dateEnd == -1)
                continue;
            String resultTime = commentsSub.substring(dateStart + "<br><span>".length(), dateEnd);

            // No permalink is parsed; the avatar marker's character offset within the region
            // serves as a per-comment fragment, so it stays distinct within one parse.
            String resultLink=newsUrl+"#"+lastUserPicStart;

            // Body runs from the "</sup></div>" after the name to the next "<br><span>".
            int cntStart = commentsSub.indexOf("</sup></div>", nameEnd + 3);
            if (cntStart == -1)
                continue;
            int cntEnd = commentsSub.indexOf("<br><span>", cntStart + 5);
            if (cntEnd == -1)
                continue;
            String resultCnt = commentsSub.substring(cntStart + "</sup></div>".length(), cntEnd);

            Comment comment = new Comment();
            comment.setUserPicUrl(resultURL);
            comment.setUserName(resultName);
            comment.setDateTime(resultTime);
            comment.setLink(resultLink);

            String resultCmtImgUrl;
            int cmtImgStart = resultCnt.indexOf("<img ");
            if (cmtImgStart!=-1) {
                int cmtImgSrcStart = resultCnt.indexOf(" src= ", cmtImgStart + 3);
                if (cmtImgSrcStart!=-1) {
                    int cmtImgSrcEnd = resultCnt.indexOf(" ", cmtImgSrcStart + 10);
                    if (cmtImgSrcEnd!=-1) {
                        resultCmtImgUrl = resultCnt.substring(cmtImgSrcStart + " src= ".length(), cmtImgSrcEnd);
                        if (!resultCmtImgUrl.startsWith("http"))
                            resultCmtImgUrl = "http://www.astronews.ru"+resultCmtImgUrl;
                        comment.setCommentPicUrl(resultCmtImgUrl);
                        resultCnt = resultCnt.replace("<img ", "<jop ");
                    }
                }
            }

            comment.setText(Html.fromHtml(resultCnt).toString().trim());

            comments.add(comment);
        }
    }

    /**
     * TopWar.ru
     */
    public static void parseCommentsTopWar(String text, String newsUrl, List<Comment> comments) {
        if (text == null)
            return;

        int commentsDiv1 = text.indexOf("<div id= dle-comments-list >");
        if (commentsDiv1 == -1)
            return;

        int commentsDiv2 = text.length()-1;
        if (commentsDiv2 == -1)
            return;

        String commentsSub = text.substring(commentsDiv1, commentsDiv2);

        int lastUserPicStart = 0, lastCommentStart=0;

        // The loop runs until no further comment-id marker is found. The avatar is searched from
        // the comment marker and must come before the next one, else that comment is skipped.
        while (lastCommentStart != -1) {
            lastCommentStart = commentsSub.indexOf("<div id= comment-id-", lastCommentStart+10);
            if (lastCommentStart == -1)
                break;
            lastUserPicStart = commentsSub.indexOf("<div class= avatar ", lastCommentStart+10);
            int nextCommentStart = commentsSub.indexOf("<div id= comment-id-", lastCommentStart+10);
            if (lastUserPicStart == -1 || (nextCommentStart != -1 && lastUserPicStart > nextCommentStart))
                continue;

            String resultURL;
            // The avatar URL is read from the data-original attribute instead of src.
            String avatarSrcAttr="data-original= ";
            int srcStart = commentsSub.indexOf(avatarSrcAttr, lastUserPicStart + 10);
            if (srcStart == -1)
                continue;
            int srcEnd = commentsSub.indexOf(" >", srcStart + avatarSrcAttr.length() + 10);
            if (srcEnd == -1)
                continue;
            resultURL = commentsSub.substring(srcStart + avatarSrcAttr.length(), srcEnd);
            if (resultURL.startsWith("//"))
                resultURL = "https:"+resultURL;
            else if (!resultURL.startsWith("http"))
                resultURL = "https://topwar.ru"+resultURL;

            // The user name is the text right after the " >" closing the avatar attribute, up to
            // the next closing tag.
            int nameStart = srcEnd + 2;
            if (nameStart == -1)
                continue;
            int nameEnd = commentsSub.indexOf("</", nameStart + 2);
            if (nameEnd == -1)
                continue;
            String resultName = commentsSub.substring(nameStart, nameEnd);

            // Date is searched from the comment marker, not from the name.
            int dateStart = commentsSub.indexOf("<span class= grey date >", lastCommentStart+10);
            if (dateStart == -1)
                continue;
            int dateEnd = commentsSub.indexOf("</span>", dateStart + 10);
            if (dateEnd == -1)
                continue;
            String resultTime = commentsSub.substring(dateStart + "<span class= grey date >".length(), dateEnd);

            // As with the other single-page parsers, the avatar offset stands in for a per-comment
            // fragment.
            String resultLink=newsUrl+"#"+lastUserPicStart;

            int cntStart = commentsSub.indexOf("<div id= comm-id-", dateEnd + 10);
            if (cntStart == -1)
                continue;
            int cntEnd = commentsSub.indexOf("<div class= com__foot >", cntStart + 10);
            if (cntEnd == -1)
                continue;
            // The cut starts at the comm-id div itself; the tag is dropped when the HTML is
            // converted to text.
            String resultCnt = commentsSub.substring(cntStart, cntEnd);

            Comment comment = new Comment();
            comment.setUserPicUrl(resultURL);
            comment.setUserName(resultName);
            comment.setDateTime(resultTime);
            comment.setLink(resultLink);

            String resultCmtImgUrl;
            int cmtImgStart = resultCnt.indexOf("<img ");
            if (cmtImgStart!=-1) {
                int cmtImgSrcStart = resultCnt.indexOf(" src= ", cmtImgStart + 3);
                if (cmtImgSrcStart!=-1) {
                    int cmtImgSrcEnd = resultCnt.indexOf(" ", cmtImgSrcStart + 10);
                    if (cmtImgSrcEnd!=-1) {
                        resultCmtImgUrl = resultCnt.substring(cmtImgSrcStart + " src= ".length(), cmtImgSrcEnd);
                        if (!resultCmtImgUrl.startsWith("http"))
                            resultCmtImgUrl = "https://topwar.ru"+resultCmtImgUrl;
                        comment.setCommentPicUrl(resultCmtImgUrl);
                        resultCnt = resultCnt.replace("<img ", "<jop ");
                    }
                }
            }

            comment.setText(Html.fromHtml(resultCnt).toString().trim());

            comments.add(comment);
        }
    }

    /**
     * No avatar is available here, so the user picture and comment picture are both left null; the
     * permalink is built from the page URL plus the comment's own anchor.
     */
    public static void parseComments4pda(String text, String newsUrl, List<Comment> comments) {
        if (text == null)
            return;

        int commentsDiv1 = text.indexOf("<div class= comment-box  id= comments >");
        if (commentsDiv1 == -1)
            return;

        int commentsDiv2 = text.length()-1;
        if (commentsDiv2 == -1)
            return;

        String commentsSub = text.substring(commentsDiv1, commentsDiv2);

        int lastUserPicStart = 0;

        while (lastUserPicStart != -1) {
            // Each nickname link starts one comment; the name comes from its title attribute.
            lastUserPicStart = commentsSub.indexOf("<a class= nickname ", lastUserPicStart+10);
            if (lastUserPicStart == -1)
                break;

            String resultURL = null;

            int nameStart = commentsSub.indexOf(" target= _blank  title= ", lastUserPicStart + 10);
            if (nameStart == -1)
                continue;
            int nameEnd = commentsSub.indexOf(" >", nameStart + 3);
            if (nameEnd == -1)
                continue;
            String resultName = commentsSub.substring(nameStart + " target= _blank  title= ".length(), nameEnd);

            int dateStart = commentsSub.indexOf("<span class= h-meta >", nameEnd+5);
            if (dateStart == -1)
                continue;
            int dateEnd = commentsSub.indexOf("<span class= more-meta >", dateStart + 5);
            if (dateEnd == -1)
                continue;
            // Date text is trimmed because it sits between two span openings with surrounding
            // whitespace.
            String resultTime = commentsSub.substring(dateStart + "<span class= h-meta >".length(), dateEnd).trim();

            int linkStart = commentsSub.indexOf("<a href= #comment", dateEnd + 3);
            if (linkStart == -1)
                continue;
            // Skipping the 9 characters of "<a href= " leaves the cut starting at "#comment...",
            // appended to the page URL.
            linkStart += 9;
            int linkEnd = commentsSub.indexOf("  title= Постоянная ссылка", linkStart + 5);
            if (linkEnd == -1)
                continue;
            String resultLink = newsUrl+commentsSub.substring(linkStart, linkEnd);

            int cntStart = commentsSub.indexOf("<p class= content >", linkEnd + 10);
            if (cntStart == -1)
                continue;
            // Body ends where the reply form for that comment begins.
            int cntEnd = commentsSub.indexOf("<div id= comment-form-reply-", cntStart + 10);
            if (cntEnd == -1)
                continue;
            String resultCnt = commentsSub.substring(cntStart, cntEnd);

            Comment comment = new Comment();
            comment.setUserPicUrl(resultURL);
            comment.setUserName(resultName);
            comment.setDateTime(resultTime);
            comment.setLink(resultLink);

            comment.setCommentPicUrl(null);

            comment.setText(Html.fromHtml(resultCnt).toString().trim());

            comments.add(comment);
        }
    }

    /**
     * Derives the comments page URL from the article URL, downloads it itself, and parses with
     * real double quotes instead of normalized markup.
     */
    public static void parseCommentsDrive(String newzUrl, List<Comment> comments) {
        if (newzUrl == null)
            return;

        int fromIdx = newzUrl.indexOf(".ru/");
        if (fromIdx == -1)
            return;

        fromIdx += 4;
        int toIdx = newzUrl.lastIndexOf("/");
        if (toIdx<=fromIdx)
            return;

        String newsUrl = newzUrl.substring(0, fromIdx);
        newsUrl += "talk/comments";
        newsUrl += newzUrl.substring(toIdx);

        URL sourceUrl = null;
        // A malformed URL is swallowed and null is passed to the downloader.
        try { sourceUrl = new URL(newsUrl); } catch (MalformedURLException ignore) { }
        String text = OfflineLoader.downloadOfflineText(sourceUrl);
        if (text == null)
            return;


        int commentsDiv1 = text.indexOf("<div class=\"forum-comments-list\">");
        if (commentsDiv1 == -1)
            return;

        int commentsDiv2 = text.length()-1;

        String commentsRaw = text.substring(commentsDiv1, commentsDiv2);

        String cmtStartStr1 = "<div class=\"forum-comments-item\">";
        String cmtStartStr2 = "<div class=\"forum-comments-item forum-comments-item-level";

        fromIdx = 0;
        // The first comment must use the plain item header; nested level headers are only reached
        // through the next-header search below.
        int commentHdrIdx = commentsRaw.indexOf(cmtStartStr1, fromIdx);

        // Counts every header visited, including ones skipped for missing text, and becomes the
        // link fragment.
        int commentNumber = 1;

        while (commentHdrIdx!=-1) {
            Comment comment = new Comment();

            int avatarStartIdx = commentsRaw.indexOf("<img src=\"", commentHdrIdx+5);
            if (avatarStartIdx!=-1) {
                int avatarEndIdx = commentsRaw.indexOf("\"", avatarStartIdx + 15);
                if (avatarEndIdx!=-1) {
                    // The offset 10 is the length of "<img src=\"", so the cut starts at the URL
                    // itself.
                    comment.setUserPicUrl(commentsRaw.substring(avatarStartIdx+10, avatarEndIdx));
                }
            }

            int captionIdx = commentsRaw.indexOf("<div class=\"forum-comments-item-caption\">", commentHdrIdx+10);
            if (captionIdx!=-1) {
                int nameStartIdx = commentsRaw.indexOf("<a href=\"", captionIdx + 5);
                if (nameStartIdx!=-1) {
                    int nameStartIdx2 = commentsRaw.indexOf("\">", nameStartIdx + 15);
                    if (nameStartIdx2 != -1) {
                        int nameEndIdx2 = commentsRaw.indexOf("</a>", nameStartIdx2 + 1);
                        if (nameEndIdx2 != -1) {
                            // The name is the link text between "\">" and "</a>".
                            comment.setUserName(commentsRaw.substring(nameStartIdx2+2, nameEndIdx2));
                            // Date text begins after "</a>" (4 characters) plus one more character
                            // and runs to the next closing div.
                            int dateStartIdx = nameEndIdx2 + 4;
                            int dateEndIdx = commentsRaw.indexOf("</div>", dateStartIdx + 2);
                            if (dateEndIdx != -1) {
                                comment.setDateTime(commentsRaw.substring(dateStartIdx+1, dateEndIdx).trim());
                                // обрезка лишнего в дате
                                if (comment.getDateTime()!=null) {
                                    int backIdx = comment.getDateTime().indexOf("назад");
                                    if (backIdx!=-1) {
                                        // Keeps everything through the 5-letter "назад" and drops
                                        // what follows it.
                                        comment.setDateTime(comment.getDateTime().substring(0, backIdx+5));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Links use the comments page URL plus the 1-based header count, e.g. the third header
            // gives "#3".
            comment.setLink(newsUrl+"#"+commentNumber);

            comment.setCommentPicUrl(null);

            int txtStartIdx = commentsRaw.indexOf("<div class=\"forum-comments-item-text\">", commentHdrIdx+10);
            if (txtStartIdx!=-1) {
                int txtEndIdx = commentsRaw.indexOf("</div>", txtStartIdx + 5);
                if (txtEndIdx != -1) {
                    // A comment is added only when its text block is found; avatar, name and date
                    // may each be missing and stay unset.
                    comment.setText(Html.fromHtml(commentsRaw.substring(txtStartIdx+"<div class=\"forum-comments-item-text\">".length(), txtEndIdx)).toString().trim());
                    comments.add(comment);
                }
            }

            // next comment header of either kind, whichever comes first
            int nextItemIdx = commentsRaw.indexOf(cmtStartStr1, commentHdrIdx+1);
            // Searching from one past the current header avoids matching it again.
            int nextLevelIdx = commentsRaw.indexOf(cmtStartStr2, commentHdrIdx+1);
            int newCommentHdrIdx = (nextLevelIdx != -1 && (nextItemIdx == -1 || nextLevelIdx < nextItemIdx)) ? nextLevelIdx : nextItemIdx;
            // Stops when neither header kind remains after the current one.
            if (newCommentHdrIdx==-1) break;
            commentHdrIdx = newCommentHdrIdx;
            commentNumber++;
        }
    }
}
