/*
 * Holds a single note string, filled by the package-private constructor.
 */
package cl.LMS.server;

class NoteStats
{
String       note_d;

NoteStats(String note)
{
this.note_d = note;
}
}
