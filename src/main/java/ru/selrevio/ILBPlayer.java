/*
 * Defines a video player wrapper: set a URL, control playback, seek and read position and
 * duration, switch quality, aspect ratio and background audio, and register load, start and end
 * callbacks through onStateChanged.
 */
package ru.selrevio;

import java.util.List;

public interface ILBPlayer {
    interface StateChanged {
        void onLoad();
        void onStart();
        void onEnd();
    }

    List<QualityModel> getQualityVideo();
    boolean haveQualityVideo();
    void setQualityVideo(int id);

    /**
     * A one-method callback that none of this interface's methods take.
     */
    interface OnReviewComplite {
        void onReviewComplite();
    }
    void enableBackgroundAudio(boolean enable);
    boolean isNeedShowRatio();
    boolean isRatio();
    void toogleScaleRatio();
    /**
     * @urlVideo - путь к видеофайлу
     */
    void setVideoURL(String urlVideo);
    /**
     * Запуск воспроизведения видеоконтента
     */
    void play();

    void pause();

    void stop();

    /**
     * Уничтожение плеера
     */
    void destroy();

    /**
     * Получение текущей позиции воспроизведения
     */
    int getCurrentPosition();

    int getDuration();

    void seekTo(int msec);

    void onStateChanged(StateChanged stateChanged);

    /**
     * The fields and constructor are package-private, so only classes in this package can create
     * or read quality entries.
     */
    class QualityModel{
        String name;
        int id;

        QualityModel(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
