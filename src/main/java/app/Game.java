package app;

/** Прежнее имя общего статического состояния: все члены наследуются от GameController. */
public class Game extends GameController {
}
