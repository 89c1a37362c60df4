package unnamed;

/**
 * Constants GameCanvas implements; it reads none of them by name.
 */
public interface KeyCodes
{
}
